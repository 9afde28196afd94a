/*
 * Reads and writes the LED task parameters. Bytes 0..3 hold a little-endian on-time in
 * milliseconds, byte 4 the colour and byte 5 on_move.
 */
package com.lanralix.neurosdk.neuro.protocol;

public class TaskLedParam {

	private static final int SIZE = 6;

	public static final int RGBLED_COLOR_NONE = 0;
	public static final int RGBLED_COLOR_RED = 1;
	public static final int RGBLED_COLOR_GREEN = 2;
	public static final int RGBLED_COLOR_BLUE = 4;

	public long delay_on_ms = 200;
	/**
	 * The colour constants 1, 2 and 4 are distinct bits, so OR-ing RED and BLUE gives 5.
	 */
	public byte led_rgb = 0; 
	public byte on_move = 0; 

	public TaskLedParam() {
	}

	public TaskLedParam(byte[] params) {

		// Fewer than six bytes leaves all three defaults unchanged.
		if (params.length < SIZE)
			return;

		delay_on_ms = Transform.getUint32(params, 0);
		led_rgb = params[4];
		on_move = params[5];

		// params [6..7] unused
	}

	public byte[] toBytes() {

		byte res[] = new byte[TaskProtocol.TASK_PARAM_MAX_SIZE];

		byte data[] = Transform.bytesFromUint32(delay_on_ms);
		for (int i = 0; i < 4; i++)
			res[0 + i] = data[i];
		res[4] = led_rgb;
		res[5] = on_move;

		// params [6..7] unused
		res[6] = 0;
		res[7] = 0;

		return res;
	}

}
