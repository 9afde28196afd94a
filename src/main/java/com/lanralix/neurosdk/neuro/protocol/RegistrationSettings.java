/*
 * Encodes period_s as four little-endian bytes when requested, and four zero bytes otherwise.
 */
package com.lanralix.neurosdk.neuro.protocol;

public class RegistrationSettings {
	public long period_s = 30;

	public static int SIZE_SETTINGS_REGISTRATION = 4;
	public byte[] toBytes(boolean isNeed)
	{
		if(isNeed)
		    return Transform.bytesFromUint32(period_s);
		else
			return Transform.bytesFromUint32(0);		
	}
}
