package com.welbefen.opendoor;

public class BleConstants {

    /**
     * These match the two advertised names UnlockHelper accepts, DEVICENAME2 and DEVICENAME1.
     */
    public static final String AJB_SSID = "AjbBle";
    public static final String AJB_SSID_DISCARD = "Keyfobdemo";
    public static final int VERSION_GENERAL = 1;
    public static final int VERSION_AJB_GARDEN = 2;
    public static final int VERSION_PORT = 3;
    public static final int VERSION_MAC = 4;
    public static final int VERSION_ANYKA = 0xf0;
    /**
     * Hex alphabet used to decode the building code from the manufacturer data
     */
    public static final char[] MAC_STCH = {0x46, 0x36, 0x35, 0x34, 0x33, 0x41, 0x39, 0x38, 0x37, 0x32, 0x31, 0x30, 0x45, 0x44, 0x43, 0x42
    };

}
