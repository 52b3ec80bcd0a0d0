/*
 * Wraps one BLE scan hit, a device plus its parsed advertisement. From the 5-byte manufacturer
 * data it derives a host code and a building code, and caches each in a field the first time it is
 * computed. Equality and hashing use only the device, so a HashSet keeps one entry per device
 * however often that device is seen.
 */
package com.welbefen.opendoor;

import android.bluetooth.BluetoothDevice;

public class ScanResult {
    private BluetoothDevice device;
    private ScanRecord scanRecord;
    private String buildingCode = null;
    private String hostCode=null;


    public ScanResult(BluetoothDevice device, ScanRecord scanRecord) {
        this.device = device;
        this.scanRecord = scanRecord;
    }

    /**
     * Parses the raw advertisement with ScanRecord.parseByte; when that returns null, getHostCode
     * and getManufacturer return null.
     */
    public ScanResult(BluetoothDevice device, byte[] scanRecord) {
        this.device = device;
        this.scanRecord = ScanRecord.parseByte(scanRecord);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ScanResult) {
            return device.equals(((ScanResult) o).getDevice());
        } else {
            return false;
        }
    }


    @Override
    public int hashCode() {
        return device.hashCode();
    }

    public ScanRecord getScanRecord() {
        return scanRecord;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
    public String getHostCode(){
        if(hostCode!=null){
            return hostCode;
        }else{
            if(scanRecord!=null&&scanRecord.manufacturerData!=null&&scanRecord.manufacturerData.length==5){
                byte[] manu=scanRecord.manufacturerData;
                hostCode=Integer.toHexString(((manu[0] & 0xff) << 8) + (manu[1] & 0xff) | 0xff0000).substring(2);
                if(manu[4]==(byte)0xbb){
                    hostCode="BB"+hostCode;
                }
                hostCode+= Integer.toHexString(0x0000ff00 | (manu[3] & 0xff)).substring(2);
                return hostCode;
            }else {
                return null;
            }
        }

    }
    public int getGateSite(){
        return 0;
    }


    /**
     * Expects a record whose manufacturer data has at least five bytes. The result is the same
     * four lowercase hex digits as getHostCode when byte 4 is zero, "BB" when it is 0xbb, and an
     * empty string otherwise.
     */
    public String getBuildingCode() {
        if(buildingCode!=null){
            return buildingCode;
        }else {
            byte[] manu=scanRecord.manufacturerData;
            if (manu[4] == 0x00) {
                buildingCode = Integer.toHexString(((manu[0] & 0xff) << 8) + (manu[1] & 0xff) | 0xff0000).substring(2);
            } else if (manu[4] == (byte) 0xbb) {
                buildingCode = "BB";
            } else {
                buildingCode = "";
            }
            return buildingCode;
        }
    }

    public byte[] getManufacturer(){
        if(scanRecord==null){
            return null;
        }else {
            return scanRecord.manufacturerData;
        }
    }
}
