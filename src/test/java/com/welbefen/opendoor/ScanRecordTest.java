/*
 * Feeds hand-built advertisements to the app's ScanRecord and ScanResult and checks what they read
 * out. Each advertisement is a chain of Bluetooth structures, each written as length, type and
 * data. The tests check the parsed fields and the host and building codes read from the
 * manufacturer data.
 */
package com.welbefen.opendoor;

import static com.welbefen.opendoor.TestHost.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;

public class ScanRecordTest {
    private static byte[] advertisement(int... manufacturerData) {
        // Flags structure, then a manufacturer structure (type 0xFF) whose length counts the type
        // byte: 5 data bytes give 02 01 06 06 FF and a 10-byte array.
        byte[] head = bytes(0x02, 0x01, 0x06, manufacturerData.length + 1, 0xFF);
        byte[] out = Arrays.copyOf(head, head.length + manufacturerData.length);
        System.arraycopy(bytes(manufacturerData), 0, out, head.length, manufacturerData.length);
        return out;
    }

    @Test
    public void parseByteReadsEachStructureAndStopsAtATruncatedOne() {
        // Flags; a list of 16-bit UUIDs; the complete local name; TX power; manufacturer data; and
        // last a structure claiming 9 bytes with only 2 left, which must yield no field.
        ScanRecord record = ScanRecord.parseByte(bytes(
                0x02, 0x01, 0x06,
                0x05, 0x03, 0xF0, 0xFF, 0x0A, 0x18,
                0x07, 0x09, 'A', 'j', 'b', 'B', 'l', 'e',
                0x02, 0x0A, 0xF4,
                0x06, 0xFF, 0x12, 0x34, 0x01, 0x85, 0x00,
                0x09, 0x16, 0x01, 0x02));
        assertEquals(6, record.advertiseFlags);
        // 16-bit UUIDs are little-endian, so F0 FF is 0xFFF0, expanded with the Bluetooth base
        // UUID.
        assertEquals(Arrays.asList(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb")), record.serviceUuids);
        assertEquals("AjbBle", record.localName);
        // 0xF4 read as a signed byte is -12.
        assertEquals(-12, record.txPowerLevel);
        assertArrayEquals(bytes(0x12, 0x34, 0x01, 0x85, 0x00), record.manufacturerData);
        assertNull(ScanRecord.parseByte(null));
    }

    @Test
    public void scanResultReadsHostAndBuildingCodeByMarker() {
        // The device is null because only the record is read.
        ScanResult plain = new ScanResult(null, advertisement(0x12, 0x34, 0x01, 0x85, 0x00));
        // With last byte 0x00 the expected host code is bytes 0, 1 and 3 in hex (12, 34, 85), and
        // the building is bytes 0 and 1.
        assertEquals("123485", plain.getHostCode());
        assertEquals("1234", plain.getBuildingCode());
        assertArrayEquals(bytes(0x12, 0x34, 0x01, 0x85, 0x00), plain.getManufacturer());

        ScanResult bb = new ScanResult(null, advertisement(0xAB, 0xCD, 0x01, 0x05, 0xBB));
        // With last byte 0xBB the host code is "BB" plus bytes 0, 1 and 3 in lowercase hex, and
        // the building is just "BB".
        assertEquals("BBabcd05", bb.getHostCode());
        assertEquals("BB", bb.getBuildingCode());

        ScanResult other = new ScanResult(null, advertisement(0x12, 0x34, 0x01, 0x05, 0x07));
        // Any other last byte, here 0x07, gives an empty building code.
        assertEquals("", other.getBuildingCode());
        // Three bytes of manufacturer data are too few for a host code, so it is null.
        assertNull(new ScanResult(null, advertisement(0x12, 0x34, 0x01)).getHostCode());
    }
}
