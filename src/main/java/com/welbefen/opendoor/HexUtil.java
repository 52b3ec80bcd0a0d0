/*
 * Turns bytes into lowercase hex text, two characters per byte, high nibble first; an empty array
 * gives an empty string.
 */
package com.welbefen.opendoor;

/**
 * 字节数组与十六进制字符之间的转换
 */
public class HexUtil {
    private static final char[] DIGITS_LOWER = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Two lowercase hex digits per byte, high nibble first.
     */
    public static String encodeHexStr(byte[] data) {
        return new String(encodeHex(data, DIGITS_LOWER));
    }

    /**
     * digits[high nibble], digits[low nibble] for each byte.
     */
    public static char[] encodeHex(byte[] data, char[] digits) {
        char[] out = new char[data.length * 2];
        for (int i = 0, j = 0; i < data.length; i++) {
            // Masking before the shift drops the sign bits of a negative byte: (byte) 0xA7 becomes
            // 0xA0, which shifts to 10 and gives 'a'; the low nibble 7 gives '7'.
            out[j++] = digits[(0xF0 & data[i]) >>> 4];
            out[j++] = digits[0x0F & data[i]];
        }
        return out;
    }
}
