/*
 * Converts between byte arrays and unsigned, signed and float values for the task and settings
 * encoders. Reader methods take an array and a start offset. Writer methods either return a new
 * array or fill the caller's array at an offset. Multi-byte values are little-endian except in
 * getFloat, which reads big-endian.
 */
package com.lanralix.neurosdk.neuro.protocol;

import java.nio.ByteBuffer;

public class Transform
{    
    /**
     * Maps a signed byte to 0..255; for example, -1 becomes 255.
     */
    public static int mybyte(byte b) {
        if (b >= 0) return( (int) b );
        else return 256 + (int) b;
    }
	
	
    public static long getUint32(byte[] data, int first)
    {
    	// Out-of-range offsets are caught and yield 0, which cannot be told apart from a real
    	// zero. The L suffix moves the top-byte product into long, so a top byte of 0xFF gives
    	// 4278190080 instead of overflowing int.
    	try
    	{
            return mybyte(data[first])+
            	   mybyte(data[first+1])*256+
            	   mybyte(data[first+2])*256*256L+
            	   mybyte(data[first+3])*256*256*256L;
    	}
    	catch(Exception ex)
    	{
    		
    	}
    	return 0;

    }
    
    public static long getInt32(byte[] data, int first)
    {
    	try
    	{
            long val =  mybyte(data[first])+
            	    	mybyte(data[first+1])*256+
            	    	mybyte(data[first+2])*256*256L+
            	    	mybyte(data[first+3])*256*256*256L;
            // A set bit 31 means a negative value. FF FF FF FF reads as 4294967295, and
            // subtracting 2^32 gives -1.
            if((val & 0x80000000L) != 0L)
                val -= 0x100000000L;

        return val;
    	}
      	catch(Exception ex)
    	{
    		
    	}
    	return 0;
    }
    
    public static float getFloat32(byte[] data, int first)
    {
    	// Int arithmetic wraps here, so a top byte of 0x80 or more still yields the correct bit
    	// pattern. Unlike getUint32, this method throws on out-of-range offsets.
    	int bits = mybyte(data[first])+
    	    	   mybyte(data[first+1])*256+
    	    	   mybyte(data[first+2])*256*256+
    	    	   mybyte(data[first+3])*256*256*256;
    	return Float.intBitsToFloat(bits);
    }
    
    
    public static int getUint16(byte[] data, int first)
    {
        return mybyte(data[first])+
        	   mybyte(data[first+1])*256;
    }
    
    public static int getInt16(byte[] data, int first)
    {
    	int val = mybyte(data[first])+
    			  mybyte(data[first+1])*256;
        // The sign comes from bit 15. Bytes 00 80 give 32768, and subtracting 65536 gives -32768.
        if ((data[first+1]&0x80) !=0)
            val -= 0x10000;
        return val;
    }
    
    public static float getFloat(byte[] data, int first)
    {
    	byte b[] = new byte[4];

    	b[0] = data[first];
    	b[1] = data[first+1];
    	b[2] = data[first+2];
    	b[3] = data[first+3];
    	
        // ByteBuffer is big-endian by default, so unlike getFloat32 this treats the first byte as
        // the most significant.
        return ByteBuffer.wrap(b).getFloat();
    }
    
    /**
     * Uses the low 14 bits: bit 13 is the sign and the low 13 bits, scaled by 0.001, give the
     * value. For example, 0x2001 gives -(0x2000 - 1) * 0.001 = -8.191, and 0x0064 gives 0.1. Bits
     * 14 and 15 are ignored.
     */
    public static double getInt14Double(byte[] data, int first)
    {
    	double res = 0.0;
		int temp = mybyte(data[first]) + mybyte(data[first+1]) * 256;
		if ((temp & 0x2000) == 0)
			res = ((double)(0x1fff & temp)) * 0.001;
		else
			res = -((double)(0x2000 - (0x1fff & temp))) * 0.001;
		return res;
    }
    
    
    private String byte2str(int b)
    {
    	String str; 
    	
    	str = "00";

    	return str;
    }
    
    /**
     * Keeps only the low 32 bits, low byte first, so negative or larger values wrap. For example,
     * 30 gives 1E 00 00 00.
     */
    public static byte[] bytesFromUint32(long value) {
        byte res[] = new byte[4];
        res[0] = (byte)(value & 0xFF);
        res[1] = (byte)((value >> 8) & 0xFF);
        res[2] = (byte)((value >> 16) & 0xFF);
        res[3] = (byte)((value >> 24) & 0xFF);
        return res;
    }
    
    public static byte[] bytesFromUint16(long value) {
        byte res[] = new byte[2];
        res[0] = (byte)(value & 0xFF);
        res[1] = (byte)((value >> 8) & 0xFF);
        return res;
    }
    
    /**
     * Uses the same layout as bytesFromUint32 but writes in place, so start + 3 must lie inside
     * mass.
     */
    public static void uint32ToBytes(long value, byte[] mass, int start) {
        mass[0+start] = (byte)(value & 0xFF);
        mass[1+start] = (byte)((value >> 8) & 0xFF);
        mass[2+start] = (byte)((value >> 16) & 0xFF);
        mass[3+start] = (byte)((value >> 24) & 0xFF);       
    }
    
    public static void floatToBytes(float value, byte[] mass, int start) {
        // ByteBuffer writes big-endian, so the bytes are reversed to store the float low byte
        // first, matching getFloat32.
        byte[] res = ByteBuffer.allocate(4).putFloat(value).array();

        mass[0+start] = res[3];
        mass[1+start] = res[2];
        mass[2+start] = res[1];
        mass[3+start] = res[0];
    }
}
