package com.lanralix.neurosdk.neyrox;

/** PLACEHOLDER so the tree compiles; the real class comes with the Neyrox protocol issue. */
public class NeyroxGattAttributes {
    public static String SERVICE_OTA = "", SERVICE_WRITE = "", CHAR_WRITE1 = "", CHAR_WRITE2 = "", CHAR_WRITE3 = "",
            CHAR_DESCR = "00002902-0000-1000-8000-00805f9b34fb", CHAR_AE01 = "", CHAR_AE02 = "";
}
