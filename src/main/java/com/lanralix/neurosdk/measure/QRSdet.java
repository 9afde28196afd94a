package com.lanralix.neurosdk.measure;

/** PLACEHOLDER so the tree compiles; the real class comes with the measurement issue. */
public class QRSdet {
    public static void qrsDetInitAll(int sampleRate) { }
    public static int qrsDetect(int datum, int init) { return 0; }
    public static void QRSDet_finalize() { }
}
