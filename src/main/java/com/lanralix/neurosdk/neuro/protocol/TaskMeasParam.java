/*
 * Carries which measured parameter a measurement task targets, stored as a single byte at the
 * front of the eight-byte parameter block.
 */
package com.lanralix.neurosdk.neuro.protocol;

public class TaskMeasParam {

	public static final int PARAMETER_Z = 0;
	public static final int PARAMETER_TEMP = 1;
	public static final int PARAMETER_PULSE = 2;
	public static final int PARAMETER_SPO = 3;
	public static final int PARAMETER_MOVES = 4;
	public static final int PARAMETER_STEPS = 5;

	private static final int SIZE = 1;

	public int parameter = PARAMETER_Z;

	public TaskMeasParam() {
	}

	public TaskMeasParam(byte[] params) {

		if (params.length < SIZE)
			return;

		// The byte is read signed, so values above 127 become negative. No range check is made
		// against the PARAMETER_ constants.
		parameter = params[0];

		// params [1..7] unused
	}

	public byte[] toBytes() {

		byte res[] = new byte[TaskProtocol.TASK_PARAM_MAX_SIZE];

		res[0] = (byte) parameter;

		// params [1..7] unused

		return res;
	}

}
