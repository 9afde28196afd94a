/*
 * Converts between byte arrays and numbers for the device protocol, mostly little-endian. The
 * uint32 and float writers produce the layouts that getUint32 and getFloat32 parse.
 */
package com.lanralix.neurosdk.utils;

import java.nio.ByteBuffer;

public class Transform {
    /**
     * Maps a signed byte to 0-255, e.g. -1 gives 255.
     */
    public static int mybyte(byte b){
        if (b >= 0) return b;
        return 256+b;
    }

    /**
     * Little-endian; an index too close to the end is caught and gives 0.
     */
    public static long getUint32(byte[] data, int index){
        long val = 0;
        try {
            val = mybyte(data[1*index]) + mybyte(data[1 * index + 1]) * 256 + mybyte(data[1 * index + 2]) * 65536L + mybyte(data[1 * index + 3]) * 16777216L;
        } catch (Exception ex){
            return 0;
        }
        return val;
    }

    public static long getInt32(byte[] data, int index){
        long val = 0;
        try {
            val = mybyte(data[1*index]) + mybyte(data[1 * index + 1]) * 256L + mybyte(data[1 * index + 2]) * 65536L + mybyte(data[1 * index + 3]) * 16777216L;
            // Subtracts 2^32 when bit 31 is set, e.g. FF FF FF FF gives 4294967295 - 4294967296 =
            // -1.
            if (((val & 0x80000000L) !=0)) val -= 0xffffffffL+1;
        } catch (Exception ex){
            return 0;
        }
        return val;
    }

    public static float getFloat32(byte[] data, int index){
        int s;
        // The int arithmetic wraps, so a top byte of 128 or more still yields the right bit
        // pattern. Unlike getUint32, a bad index throws.
        s = mybyte(data[1*index]) + mybyte(data[1 * index + 1]) * 256 + mybyte(data[1 * index + 2]) * 65536 + mybyte(data[1 * index + 3]) * 16777216;
        return Float.intBitsToFloat(s);
    }

    public static int getUint16(byte[] data, int index){
        return mybyte(data[1*index]) + mybyte(data[1*index+1])*256 ;
    }

    public static int getInt16(byte[] data, int index){
        int val;
        val = mybyte(data[1*index]) + mybyte(data[1*index+1])*256 ;
        // E.g. 00 80 gives 32768 - 65536 = -32768.
        if ((data[1*index+1] & 128) != 0) val -= 65536;
        return val;
    }

    public static float getFloat(byte[] data, int index){
        byte[] b = new byte[]{data[index], data[index+1], data[index+2], data[index+3]};
        // ByteBuffer reads big-endian by default, the reverse of getFloat32.
        return ByteBuffer.wrap(b).getFloat();
    }



    /**
     * A 14-bit two's-complement value in thousandths, with bits 14-15 ignored: 0x03E8 gives 1.0,
     * and 0x3FFF gives -0.001*(8192-8191) = -0.001.
     */
    public static double getInt14Double(byte[] data, int index){
        double res;
        int temp = Transform.mybyte(data[1*index]) + Transform.mybyte(data[1*index+1])*256;
        if ((temp & 0x2000) == 0){
            res = 0.001*(temp & 0x1fff);
        }
        else {
            res = -0.001*(0x2000 - (temp & 0x1fff));
        }
        return res;
    }
    private String byte2str(int res){
		String s = "00";
	    return s;
	}

    /**
     * Keeps only the low 32 bits, least significant byte first; 300 gives 2C 01 00 00.
     */
    public static  byte[] bytesFromUint32(long res){
        byte[] data = new byte[4];
        data[0] = (byte)(res & 0xff);
        data[1] = (byte)((res >> 8) & 0xff);
        data[2] = (byte)((res >> 16) & 0xff);
        data[3] = (byte)((res >> 24) & 0xff);
        return data;
    }

    public static  byte[] bytesFromUint16(long res){
        byte[] data = new byte[2];
        data[0] = (byte)(res & 0xff);
        data[1] = (byte)((res >> 8) & 0xff);
        return data;
    }

    /**
     * Writes the same layout in place, so mass needs room up to start+3.
     */
    public static void  uint32ToBytes(long res, byte[] mass, int start){
        mass[0+start] = (byte)(res & 0xff);
        mass[1+start] = (byte)((res >> 8) & 0xff);
        mass[2+start] = (byte)((res >> 16) & 0xff);
        mass[3+start] = (byte)((res >> 24) & 0xff);
    }

    public static void  floatToBytes(float f, byte[] mass, int start){
        // putFloat writes big-endian, so the bytes are reversed into little-endian; 1.0f becomes
        // 00 00 80 3F.
        byte[] res = ByteBuffer.allocate(4).putFloat(f).array();
        mass[0+start]=res[3];
        mass[1+start]=res[2];
        mass[2+start]=res[1];
        mass[3+start]=res[0];
    }
}
