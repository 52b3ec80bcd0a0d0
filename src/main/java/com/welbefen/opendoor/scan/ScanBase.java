/*
 * Shared base of the scanners: it holds the adapter and the one callback they report to. The
 * subclasses differ only in the platform scan API they call, so callers pair each startScan with
 * stopScan on the same object.
 */
package com.welbefen.opendoor.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * 蓝牙扫描基类：子类用各自的系统接口扫描，并把每个广播交给 ScanCallback
 */
public abstract class ScanBase {
    protected final ScanCallback callback;
    protected final BluetoothAdapter bluetoothAdapter;

    protected ScanBase(ScanCallback callback, BluetoothAdapter bluetoothAdapter) {
        this.callback = callback;
        this.bluetoothAdapter = bluetoothAdapter;
    }

    public abstract void startScan();

    public abstract void stopScan();

    public interface ScanCallback {
        /**
         * @param scanRecord the raw advertisement bytes
         */
        void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);
    }
}
