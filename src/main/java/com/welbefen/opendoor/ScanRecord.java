package com.welbefen.opendoor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 广播蓝牙返回的集合数据类
 */
public class ScanRecord {
 
	// 广播包信息，未经处理。
	byte[] scanRecord = null;
	// Flags of the advertising data.
	int advertiseFlags  = -1;

	// Localname of the Bluetooth LE device.
	String localName = null;

	// Transmission power 功率广播
	int txPowerLevel = Integer.MIN_VALUE;

	// Manufacturer specific data.
	byte[] manufacturerData = null;

	// Service uuids.
	List<UUID> serviceUuids = new ArrayList<UUID>();
	
	  

	public ScanRecord(int advertiseFlags, String localName, int txPowerLevel,
			byte[] manufacturerData, List<UUID> serviceUuids, byte[] scanRecord) {
		super();
		this.advertiseFlags = advertiseFlags;
		this.localName = localName;
		this.txPowerLevel = txPowerLevel;
		this.manufacturerData = manufacturerData;
		this.serviceUuids = serviceUuids;
		this.scanRecord = scanRecord;
	}

	/**
	 * Walks advertising structures laid out as [length][type][length-1 data bytes], where length
	 * counts the type byte. Absent fields stay -1, null, MIN_VALUE or an empty list.
	 */
	public static ScanRecord parseByte(byte[] byteData) {
		if (byteData == null) {
			return null;
		}
		 
		int advertiseFlag = -1;
		List<UUID> serviceUuids = new ArrayList<UUID>();
		String localName = null;
		int txPower = Integer.MIN_VALUE;
		byte [] manufacturerData = null;
		
 
		ByteBuffer buffer = ByteBuffer.wrap(byteData).order(
				ByteOrder.LITTLE_ENDIAN);
		while (buffer.remaining() > 2) {
			int length = buffer.get() & 0xFF;
			// A zero length marks the padding after the last structure.
			if (length == 0) {
				break;
			} 
			int type = buffer.get() & 0xFF;
			// A structure claiming more bytes than remain is truncated, so parsing stops and keeps
			// what was already read.
			if (length - 1 > buffer.remaining()) {
				break;
			}
			switch (type) {
			case 0xFF:// Manufacturer Specific data (BLUETOOTH_DATA_TYPE_MANUFACTURER_SPECIFIC_DATA)
				manufacturerData = new byte[length - 1];
				buffer.get(manufacturerData);
				break;
			case 0x01:// 1 Flags 标记位
				advertiseFlag = buffer.get() & 0xFF;
				break;
			case 0x02:// 2 Incomplete List of 16-bit Service Class UUIDs（UUID）
			case 0x03:// 3 Complete List of 16-bit Service Class UUIDs
				// Each 16-bit UUID is little-endian and goes into the base UUID form: bytes F0 FF
				// become 0000fff0-0000-1000-8000-00805f9b34fb.
				while (length >= 2 && buffer.remaining() >= 2) {
					serviceUuids.add(UUID.fromString(String.format(
							"%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
					length -= 2;
				} 
				break;
			case 0x06:// 6 Incomplete List of 128-bit Service Class UUIDs
			case 0x07:// 7 Complete List of 128-bit Service Class UUIDs
				while (length >= 16 && buffer.remaining() >= 16) {
					long mostSigBits = buffer.getLong();
					long leastSigBits = buffer.getLong();
					serviceUuids.add(new UUID(leastSigBits, mostSigBits));
					length -= 16;
				}  
				break;
			case 0x08:// 8 shortened local name
			case 0x09:// 9 Complete local name (BLUETOOTH_DATA_TYPE_COMPLETE_LOCAL_NAME)
 
				byte[]	nameBytes = new byte[length - 1];
				buffer.get(nameBytes); 
				localName = new String(nameBytes);
				
				break;
			case 0x0A:// 10 Tx Power Level
				// Signed byte in dBm: 0xF4 gives -12.
				txPower = buffer.get(); 
				break; 
			default:// Just ignore, we don't handle such data type.
				// Skips the length-1 data bytes of types not handled here.
				buffer.position(buffer.position() + length - 1);
				break;
			}
		}
		
		return new ScanRecord(advertiseFlag, localName, txPower, manufacturerData, serviceUuids, byteData);
	}
 
}
