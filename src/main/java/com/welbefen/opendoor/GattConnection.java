/*
 * Owns one BluetoothGatt connection and serves as its callback, turning raw GATT events into the
 * numeric states and results of GattCallback. connectGatt opens the link; on STATE_CONNECTED
 * discovery starts, and findCharacteristics reports STATE_SERVICES_OK once both the write and read
 * characteristics are found. The caller then runs setNotification, whose descriptor write ends in
 * STATE_INIT_OK or STATE_NOTIFICATION_FAILURE. After that, sendData can write commands, with
 * results arriving through onDataSent and device notifications through onDataRev. The gatt handle,
 * the two characteristic references and notificationEnabled are shared between the caller's
 * methods and the callbacks.
 */
package com.welbefen.opendoor;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi")
public class GattConnection extends BluetoothGattCallback {

	/**
	 * Compared with equals() against lowercase UUID.toString() output, so they must stay
	 * lowercase.
	 */
	public static String READ_PASSWORD = "0000fff1-0000-1000-8000-00805f9b34fb";
	public static String WRITE_PASSWORD = "0000fff2-0000-1000-8000-00805f9b34fb";

	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic writeCharacteristic;
	private BluetoothGattCharacteristic readCharacteristic;
	private GattCallback gattListener;
	/**
	 * True once setCharacteristicNotification has succeeded for the current readCharacteristic.
	 * Reset on every discovery so a newly found characteristic is enabled afresh.
	 */
	private boolean notificationEnabled;

	/**
	 * The listener may be null; every callback checks it before reporting.
	 */
	public GattConnection(GattCallback listener) {
		super();
		this.gattListener = listener;
	}

	/**
	 * Needs writeCharacteristic from a finished discovery. A true result means only that the write
	 * was queued; the outcome arrives later in onCharacteristicWrite as an onDataSent result code.
	 */
	public boolean sendData(byte[] command) {
		if (writeCharacteristic != null) {
			writeCharacteristic.setValue(command);
			if (gatt.writeCharacteristic(writeCharacteristic)) {
				Logger.i("BleGattCallback", "writing...");
				return true;
			} else {
				Logger.e("BleGattCallback", "writeCharacteristic failed");
				return false;
			}
		} else {
			Logger.e("BleGattCallback", "writeRobin is null");
			return false;
		}
	}

	public void connectGatt(Context context, BluetoothDevice device) {
		Logger.i("BleGattCallback", "connect device:" + device.getAddress());
		// Closing the old handle first keeps a single connection per instance. autoConnect is
		// false, so the platform attempts a direct connection.
		if (gatt != null) {
			close();
		}
		gatt = device.connectGatt(context, false, this);
	}

	/**
	 * Reconnects the existing handle after disconnect(); returns false when connectGatt has never
	 * been called or close() has run.
	 */
	public boolean connect() {
		if (gatt != null) {
			return gatt.connect();
		}
		return false;
	}

	/**
	 * Keeps the handle so connect() can reuse it; close() is what releases it.
	 */
	public void disconnect() {
		if (gatt != null) {
			gatt.disconnect();
		}
	}

	/**
	 * Clears the characteristics along with the handle, so sendData and setNotification return
	 * false until a new connection finishes discovery.
	 */
	public void close() {
		if (gatt != null) {
			gatt.close();
			gatt = null;
			writeCharacteristic = null;
			readCharacteristic = null;
		} 
	}

	/**
	 * Calls BluetoothGatt's refresh method through reflection. Any failure, such as the method
	 * being absent or the call throwing, is caught and yields false, as does a null handle.
	 */
	public boolean refreshGattCache() {
		boolean result = false;
		try {
			if(gatt != null){
			Method refresh = BluetoothGatt.class.getMethod("refresh");
			if (refresh != null) {
				refresh.setAccessible(true);
				result = (Boolean) refresh.invoke(gatt);
			}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
		Logger.d("BleGattCallback", String.format("refreshDeviceCache %b", result)); 
		return result;
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		super.onServicesDiscovered(gatt, status);
		if (status == BluetoothGatt.GATT_SUCCESS) {
			List<BluetoothGattService> services = gatt.getServices();
			findCharacteristics(gatt, services);
		}
	}

	/**
	 * Clears previous results before scanning so a stale characteristic from an earlier discovery
	 * cannot survive. If a UUID appears in several services, the last match wins.
	 */
	private void findCharacteristics(BluetoothGatt gatt, List<BluetoothGattService> services) {
		if (services == null) { 
			return;
		}
		writeCharacteristic = null;
		readCharacteristic = null; 
		notificationEnabled = false;
		for (int i = 0; i < services.size(); i++) {
			BluetoothGattService s = services.get(i);
			Logger.d("BleGattCallback", "ServiceName:" + s.getUuid());
			List<BluetoothGattCharacteristic> characteristics = s.getCharacteristics();
			for (int j = 0; j < characteristics.size(); j++) {
				BluetoothGattCharacteristic c = characteristics.get(j); 
				String UUIDstring = c.getUuid().toString();
				Logger.d("BleGattCallback", "CharacterName:" + UUIDstring); 
				if (WRITE_PASSWORD.equals(UUIDstring)) {// 寻找写特征值
					Logger.i("BleGattCallback", "found write Characteristic!");
					writeCharacteristic = c;
				}
				if (READ_PASSWORD.equals(UUIDstring)) {// 找到读取指示
					Logger.i("BleGattCallback", "found Read Characteristic!");
					readCharacteristic = c;
				}
			}
		}
		// Both characteristics are required. Otherwise discovery is requested again and returns
		// here through onServicesDiscovered, so it repeats until both appear, a discovery request
		// is refused, or discovery reports failure.
		if (writeCharacteristic != null && readCharacteristic != null) {
	        if (gattListener != null) {
	        	gattListener.onStateChange(GattCallback.STATE_SERVICES_OK);
	        }
		} else {
			Logger.w("BleGattCallback", "discoverServices failed!");
			discoverServices(); 
		}
	}
 
	boolean discoverServices() {
		if (gatt != null) {
			return  gatt.discoverServices();
		}
		return false;
	}
	
	/**
	 * Call after STATE_SERVICES_OK. The local enable runs once per discovery, guarded by
	 * notificationEnabled, but the descriptor write happens on every call. A true result means
	 * that write was queued, with its result reported in onDescriptorWrite.
	 */
	public boolean setNotification() {
		if (readCharacteristic == null) {
			return false;
		}
		// 打开通知
		if (!notificationEnabled) {
			if (!gatt.setCharacteristicNotification(readCharacteristic, true)) {
				Logger.e("BleGattCallback", "setCharacteristicNotification error!");
				return false;
			}
		}

		// Set before the descriptor step, so a retry after a failed descriptor write skips the
		// local enable.
		notificationEnabled = true;

		BluetoothGattDescriptor config = readCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
		if (config == null) {
			return false;
		}
		config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		// 开启通知
		if (!gatt.writeDescriptor(config)) {
			Logger.e("BleGattCallback", "writeDescriptor error!");
			return false;
		}
		return true;
	}

	/**
	 * Every descriptor write is reported this way. The only one this class issues is the
	 * notification setup, so success maps to STATE_INIT_OK.
	 */
	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		super.onDescriptorWrite(gatt, descriptor, status);
		if (gattListener == null) {
			return;
		}
		if (status == BluetoothGatt.GATT_SUCCESS) {
			Logger.i("BleGattCallback", "writeDescriptor success!");
			gattListener.onStateChange(GattCallback.STATE_INIT_OK);
		} else {
			Logger.e("BleGattCallback", "writeDescriptor error!");
			gattListener.onStateChange(GattCallback.STATE_NOTIFICATION_FAILURE);
		}
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		switch (newState) {
		case BluetoothProfile.STATE_DISCONNECTED:// 断开连接
			Logger.w("BleGattCallback", "STATE_DISCONNECTED" );
			if (gattListener != null) {
				gattListener.onStateChange(GattCallback.STATE_DISCONNECTED);
			}
			break;
		case BluetoothProfile.STATE_CONNECTED:			// 连接上之后发现服务
			Logger.i("BleGattCallback", "STATE_CONNECTED" );
			if (gattListener != null) {
				gattListener.onStateChange(GattCallback.STATE_CONNECTED);
			}
			// 发现服务
			discoverServices();
			break;
		default:
			Logger.i("BleGattCallback", "onConnectionStateChange: " + newState);
			break;
		}
		super.onConnectionStateChange(gatt, status, newState);
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		super.onCharacteristicWrite(gatt, characteristic, status); 
		int resultCode = GattCallback.SENT_SUCCESS;
		switch (status) {
			case BluetoothGatt.GATT_SUCCESS:// 发送成功
				resultCode = GattCallback.SENT_SUCCESS;
				break;
			case BluetoothGatt.GATT_FAILURE:// 发送失败
				Logger.e("BleGattCallback", "on write GATT_FAILURE");
				resultCode = GattCallback.SENT_FAILURE;
				break;
			case BluetoothGatt.GATT_CONNECTION_CONGESTED:// 发送被congested
				Logger.e("BleGattCallback", "on write SENT_CONGESTED");
				resultCode = GattCallback.SENT_CONGESTED;
				break;
			case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH: {
				Logger.e("BleGattCallback", "on write GATT_INVALID_ATTRIBUTE_LENGTH");
				resultCode = GattCallback.SENT_INVALID_LENGTH;
			}
				break;
			default: {
				Logger.e("BleGattCallback", "on write ERROR:" + status);
				resultCode = GattCallback.SENT_FAILURE;
			}
		}
        if (gattListener != null) {
        	// Reports the value last set on the characteristic, normally by sendData, together
        	// with the mapped code.
        	gattListener.onDataSent(characteristic.getValue(), resultCode);
        }
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		super.onCharacteristicChanged(gatt, characteristic);
		if (gattListener != null) {
			gattListener.onDataRev(characteristic.getValue());
        }
	}

    /**
     * State codes 0 to 4 go to onStateChange and send results 10 to 13 go to onDataSent; the two
     * ranges do not overlap.
     */
    public interface GattCallback {

    	public static final int STATE_CONNECTED = 0;
    	public static final int STATE_DISCONNECTED = 1;
    	public static final int STATE_INIT_OK = 2;
    	public static final int STATE_SERVICES_OK = 3;
    	public static final int STATE_NOTIFICATION_FAILURE= 4; 
    	public static final int SENT_SUCCESS = 10; 
    	public static final int SENT_FAILURE= 11; 
    	public static final int SENT_CONGESTED= 12; 
    	public static final int SENT_INVALID_LENGTH= 13; 
		
        /**
         * 数据发送结果 
         * @param value 发送的数据
         * @param result 返回状态
         */
    	void onDataSent(byte[] value, int result);
        /**
         * 返回蓝牙接收数据
         * @param rcvByte
         */
        void onDataRev(byte[] rcvByte);
        /**
         * 返回连接状态
         * @param state
         */
        void onStateChange(int state);
    }
}
