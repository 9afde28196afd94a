// Stand-in for the outside DFU library (no registry serves it): its data conversion helper.
package com.realsil.sdk.core.utility;

public class DataConverter {

    /**
     * "0A1b" -> {0x0A, 0x1B}. Spaces are skipped; an odd last digit is dropped.
     */
    public static byte[] hex2Bytes(String hex) {
        String s = hex == null ? "" : hex.replace(" ", "");
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
