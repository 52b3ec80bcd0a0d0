/*
 * Acts as the GATT callback for a device connection. On connect it starts service discovery, then
 * walks every discovered service for characteristics whose UUID string equals WRITE_PASSWORD or
 * READ_PASSWORD, keeping them in the public fields writecharacteristic and readCharacteristic.
 * Finding the write characteristic triggers the DataCallback, and finding the read one writes its
 * notification-configuration descriptor and enables local notifications. Write completions and
 * incoming notifications are passed on to the ServicesDiscoveredCallback, while other events are
 * only logged. release() drops the cached lists and characteristic references but leaves the
 * connection itself alone.
 */
package com.welbefen.opendoor;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi") public class BleGattHelper extends BluetoothGattCallback {	
	private List<BluetoothGattService> services;
	/**
	 * Reassigned to each service's characteristic list during scanServices, so after a scan it
	 * holds only the last service's list.
	 */
	private List<BluetoothGattCharacteristic> characteristics;
	/**
	 * Set by scanServices and read by callers. Cleared by release(), and readCharacteristic is
	 * also reset at the start of every onServicesDiscovered.
	 */
	public BluetoothGattCharacteristic readCharacteristic = null;
	public BluetoothGattCharacteristic writecharacteristic = null; 
	
	public BluetoothGattService gattService;
	public static String SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";
	/**
	 * Matched with equals() against UUID.toString(), which yields lowercase hex, so these values
	 * must stay lowercase to match.
	 */
	public static String READ_PASSWORD = "0000fff1-0000-1000-8000-00805f9b34fb";
	public static String WRITE_PASSWORD = "0000fff2-0000-1000-8000-00805f9b34fb";
	
	/**
	 * Receives onGetWritecharacteristic() during scanning, while characteristicListener below
	 * receives write results and notifications. Either may be null, in which case that event is
	 * only logged.
	 */
	private DataCallback servicesDiscoveredListener;
	private ServicesDiscoveredCallback characteristicListener;

	/**
	 * Does not disconnect or close the BluetoothGatt; a later discovery refills the characteristic
	 * fields.
	 */
	public void release() {
		if (services != null) {
			services.clear();
			services = null;
		}
		if (characteristics != null) {
			characteristics.clear();
			characteristics = null;
		}
		readCharacteristic = null;
		writecharacteristic = null;
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		switch (newState) {
		case BluetoothProfile.STATE_DISCONNECTED:
			Logger.e("Robin", "STATE_DISCONNECTED");
			break;
		case BluetoothProfile.STATE_CONNECTING:
			Logger.e("Robin", "STATE_CONNECTING");
			break;
		case BluetoothProfile.STATE_CONNECTED:
			Logger.e("Robin", "STATE_CONNECTED");
			// Starting discovery here is what leads to onServicesDiscovered and the characteristic
			// scan after each connection.
			gatt.discoverServices();
			break;
		case BluetoothProfile.STATE_DISCONNECTING:
			Logger.e("Robin", "STATE_DISCONNECTING");
			break;
		default:
				break;
		}
		super.onConnectionStateChange(gatt, status, newState);
	}
	
	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		Logger.e("Robin", "onServicesDiscovered status: " + status);
		// Only the read reference is reset here; writecharacteristic keeps an earlier scan's value
		// until a new match or release().
		readCharacteristic = null;
		if (status == BluetoothGatt.GATT_SUCCESS) {
			/*
			 * 搜索GATT服务&属性，并保存相关数据
			 */
			List<BluetoothGattService> services = gatt.getServices();
			this.services = services;
			// scanServices reads the field, not the local list, so the assignment above must come
			// first.
			scanServices(gatt ,status);
		}
		super.onServicesDiscovered(gatt, status);
	}
	
	private void scanServices(BluetoothGatt gatt , int status){
		if (services == null) {
			return;
		}
		 
		for (int i = 0; i < services.size(); i++) {
			BluetoothGattService s = services.get(i);
			Logger.e("Robin","ServiceName:" + s.getUuid());
			characteristics  = s.getCharacteristics();
			for (int j = 0; j < characteristics.size(); j++) {
				BluetoothGattCharacteristic c = characteristics.get(j);
				String CharacterName = c.getUuid().toString();
				Logger.e("Robin","---CharacterName:" + CharacterName);
				// Checked for each characteristic across all services, so the listener fires once
				// for every matching characteristic found.
				if (WRITE_PASSWORD.equals(CharacterName)) {// 寻找写特征值
					Logger.e("Robin","WRITE_PASSWORD.equals(CharacterName)");
					this.writecharacteristic = c;
					if (servicesDiscoveredListener != null) {
						servicesDiscoveredListener.onGetWritecharacteristic();
					}
				}
				if (READ_PASSWORD.equals(CharacterName)) {
					Logger.e("Robin","READ_PASSWORD.equals(CharacterName)");
					readCharacteristic = c;
				// 设置接收通知  
				BluetoothGattDescriptor config = readCharacteristic.getDescriptor(UUID.fromString
						("00002902-0000-1000-8000-00805f9b34fb"));
				// 开启通知   
				config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				// 订阅通知
				Logger.e("BLE","writeDescriptor now!");
				// The descriptor write asks the device to send notifications, and
				// setCharacteristicNotification below lets them reach onCharacteristicChanged.
				// Failures of either are only logged and the scan continues.
				if(!gatt.writeDescriptor(config)) {
					Logger.e("BLE","writeDescriptor error!");
				}
				if(!gatt.setCharacteristicNotification(readCharacteristic, true)) {
					Logger.e("BLE","setCharacteristicNotification error!");  
				} 
				}
			} 
		}
	}
 
	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		Logger.e("Robin","onCharacteristicRead");
		super.onCharacteristicRead(gatt, characteristic, status);
	}
 
	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		Logger.e("Robin","onCharacteristicWrite");
        // The listener gets the raw GATT status; this override does not call super.
        if (characteristicListener != null) {
            characteristicListener.onCharacteristicWrite(gatt, characteristic, status);
        }
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		Logger.e("Robin","onCharacteristicChanged");
        // Notifications enabled in scanServices arrive here with the new value on the
        // characteristic.
        if (characteristicListener != null) {
            characteristicListener.onCharacteristicChanged(gatt, characteristic);
        }
		super.onCharacteristicChanged(gatt, characteristic);
	}

	@Override
	public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		Logger.e("Robin","onDescriptorRead");
		super.onDescriptorRead(gatt, descriptor, status);
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		Logger.e("Robin","onDescriptorWrite"); 
		super.onDescriptorWrite(gatt, descriptor, status);
	}

	@Override
	public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
		Logger.e("Robin","onReliableWriteCompleted");
		super.onReliableWriteCompleted(gatt, status);
	}

	@Override
	public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
		Logger.e("Robin","onReadRemoteRssi");
		super.onReadRemoteRssi(gatt, rssi, status);
	} 

	/**
	 * 设置服务发现回调
	 * @param servicesListener
	 */
	public void setServicesDiscoveredCallback(DataCallback servicesListener){
		// Replaces any earlier listener; passing null stops the write-characteristic event from
		// being reported.
		this.servicesDiscoveredListener = servicesListener;
	}
	/**
	 * 设置数据读写回调
	 */
	public void setDataCallBack(ServicesDiscoveredCallback dataCallBack) {
		this.characteristicListener = dataCallBack;
	}

    /**
     * Implemented by callers that want write results and notifications, and set through
     * setDataCallBack.
     */
    public static interface ServicesDiscoveredCallback {

        /**
         * gatt 返回的数据
         * @param gatt
         * @param characteristic
         */
		public void onCharacteristicWrite(BluetoothGatt gatt, 
				BluetoothGattCharacteristic characteristic, int status) ;
		public  void onCharacteristicChanged(BluetoothGatt gatt, 
				BluetoothGattCharacteristic characteristic) ;
    }
    
    public static interface DataCallback {
        /**
         * 找到写特征值
         */
		void onGetWritecharacteristic();
	}
}
