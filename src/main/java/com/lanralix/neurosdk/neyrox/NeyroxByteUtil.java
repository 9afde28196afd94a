package com.lanralix.neurosdk.neyrox;

/** PLACEHOLDER so the tree compiles; the real class comes with the Neyrox protocol issue. */
public class NeyroxByteUtil {
    public static String byteToString(byte[] data) { return ""; }
    public static int crc16_compute(byte[] data, int len) { return 0; }
    public static byte[] stringToByte(String title, String content, int count, int type) { return new byte[0]; }
}
