/*
 * Packs the generator mode and submode into the first two bytes of an eight-byte task parameter
 * block. Both values are clamped into 1..3 when parsed.
 */
package com.lanralix.neurosdk.neuro.protocol;

public class TaskGeneratorParam {

	private static final int SIZE = 2;

	public int mode = 1; // 1..3
	public int submode = 1; // 1..3

	public TaskGeneratorParam() {
	}

	public TaskGeneratorParam(byte[] params) {

		// Arrays shorter than two bytes keep the defaults of 1 and 1.
		if (params.length < SIZE)
			return;

		mode = Transform.mybyte(params[0]);
		submode = Transform.mybyte(params[1]);

		if (mode > 3)
			mode = 3;
		else if (mode < 1)
			mode = 1;

		if (submode > 3)
			submode = 3;
		else if (submode < 1)
			submode = 1;

		// params [2..7] unused
	}

	public byte[] toBytes() {

		byte res[] = new byte[TaskProtocol.TASK_PARAM_MAX_SIZE];

		res[0] = (byte) mode;
		res[1] = (byte) submode;

		// params [2..7] unused

		return res;
	}

}
