/*
 * Decodes little-endian two's-complement ECG samples of 24 or 16 bits into signed ints. The
 * parseDataChina variant also clamps the result to ±55000.
 */
package com.lanralix.neurosdk.neyrox.tools;

public class NeyroxParseDataUtil
{
    private static int ECG_MAX_VALUE = 55000;

    public static void init()
    {
        
    }

    public static int parseDataChina(int x0, int x1, int x2)
    {
        // Only x0 is masked here, so x1 and x2 must already be 0–255, as NeyroxTools passes them.
        // If bit 7 of x2 is set, the top byte is filled to sign-extend. For example, FF FF FF
        // gives 0xFFFFFFFF, which is -1.
        int ecgData = (x0 & 0xFF) + (x1 << 8) + (x2 << 16);
        if ((x2 & 0x80) != 0) {
            ecgData |= 0xFF000000;
        }
        // For example, bytes 00 00 01 decode to 65536, which is clamped to 55000.
        if (ecgData > ECG_MAX_VALUE) {
            ecgData = ECG_MAX_VALUE;
        }
        if (ecgData < -1 * ECG_MAX_VALUE) {
            ecgData = -1 * ECG_MAX_VALUE;
        }

        return ecgData;
    }

    public static int parseDataAds(int x0, int x1, int x2)
    {
        int ecgData = (x0 & 0xFF) + (x1 << 8) + (x2 << 16);
        if ((x2 & 0x80) != 0) {
            ecgData |= 0xFF000000;
        }

        return ecgData;
    }

    public static int parseDataAds(int x0, int x1)
    {
        // A 16-bit sample is sign-extended from x1. For example, 00 80 gives 0x8000 | 0xFFFF0000,
        // which is -32768.
        int ecgData = (x0 & 0xFF) + (x1 << 8);
        if ((x1 & 0x80) != 0) {
            ecgData |= 0xFFFF0000;
        }

        return ecgData;
    }
}
