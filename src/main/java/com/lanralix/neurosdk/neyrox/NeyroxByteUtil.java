package com.lanralix.neurosdk.neyrox;

import java.nio.charset.StandardCharsets;

public class NeyroxByteUtil {

    /**
     * Hex dump for logs, e.g. "01 12 07".
     */
    public static String byteToString(byte[] data) {
        if (data == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * CRC-16/CCITT-FALSE (polynomial 0x1021, initial value 0xFFFF, no reflection, no final xor)
     * over the first len bytes.
     */
    public static int crc16_compute(byte[] data, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    /**
     * Payload of the 0x308 message: type (1 byte), title length (2 bytes, low byte first), title,
     * content length (2 bytes, low byte first), content; strings in UTF-8, the content cut to the
     * count characters the band's screen shows.
     */
    public static byte[] stringToByte(String title, String content, int count, int type) {
        if (content.length() > count) content = content.substring(0, count);
        byte[] t = title.getBytes(StandardCharsets.UTF_8);
        byte[] c = content.getBytes(StandardCharsets.UTF_8);
        byte[] mass = new byte[5 + t.length + c.length];
        mass[0] = (byte) type;
        mass[1] = (byte) t.length;
        mass[2] = (byte) (t.length >> 8);
        System.arraycopy(t, 0, mass, 3, t.length);
        mass[3 + t.length] = (byte) c.length;
        mass[4 + t.length] = (byte) (c.length >> 8);
        System.arraycopy(c, 0, mass, 5 + t.length, c.length);
        return mass;
    }
}
