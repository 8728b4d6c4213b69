package com.renleTia.intelliClock.util;

import java.nio.charset.StandardCharsets;

/**
 * Conversions between bytes and the hex text the BLE frames are built from.
 */
public class HexUtil {

    private static final char[] DIGITS_LOWER = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    /**
     * Turns hex text into bytes, two digits a byte, e.g. "fe01" gives 0xfe 0x01. Either case is
     * accepted. Returns null for null or "". An odd last digit is dropped.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        int length = hexString.length() / 2;
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int high = Character.digit(hexString.charAt(2 * i), 16);
            int low = Character.digit(hexString.charAt(2 * i + 1), 16);
            d[i] = (byte) ((high << 4) | low);
        }
        return d;
    }

    /**
     * Writes bytes as lower case hex text, two digits a byte, e.g. 0xfe 0x01 gives "fe01".
     */
    public static String encodeHexStr(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0, j = 0; i < data.length; i++) {
            out[j++] = DIGITS_LOWER[(data[i] & 0xF0) >>> 4];
            out[j++] = DIGITS_LOWER[data[i] & 0x0F];
        }
        return new String(out);
    }

    /**
     * Reads length bytes from offset as ASCII text, e.g. 0x32 0x35 gives "25".
     */
    public static String bytesToAscii(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length, StandardCharsets.US_ASCII);
    }

    /**
     * Left-pads hex text to two digits, e.g. "a" gives "0a". Longer text is returned as it is.
     */
    public static String format1Byte(String str) {
        return padLeft(str, 2);
    }

    /**
     * Left-pads hex text to four digits, e.g. "1f" gives "001f". Longer text is returned as it
     * is.
     */
    public static String format2Byte(String str) {
        return padLeft(str, 4);
    }

    private static String padLeft(String str, int width) {
        StringBuilder sb = new StringBuilder();
        for (int i = str.length(); i < width; i++) {
            sb.append('0');
        }
        return sb.append(str).toString();
    }
}
