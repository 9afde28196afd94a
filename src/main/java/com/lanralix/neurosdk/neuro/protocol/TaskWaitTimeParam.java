package com.lanralix.neurosdk.neuro.protocol;

public class TaskWaitTimeParam {

	private static final int SIZE = 4;

	/**
	 * Defaults span 23:00 to 08:00.
	 */
	public int start_h = 23;
	public int start_m = 0;
	public int end_h = 8;
	public int end_m = 0;

	public TaskWaitTimeParam() {
	}

	/**
	 * Arrays shorter than 4 keep the defaults. Each byte is read as 0..255, so the < 0 branches
	 * never apply; an hour above 24 or a minute above 59 becomes 0.
	 */
	public TaskWaitTimeParam(byte[] params) {

		if (params.length < SIZE)
			return;

		start_h = Transform.mybyte(params[0]);
		start_m = Transform.mybyte(params[1]);
		if (start_h > 24)
			start_h = 0;
		else if (start_h < 0)
			start_h = 0;

		if (start_m > 59)
			start_m = 0;
		else if (start_m < 0)
			start_m = 0;

		end_h = Transform.mybyte(params[2]);
		end_m = Transform.mybyte(params[3]);
		if (end_h > 24)
			end_h = 0;
		else if (end_h < 0)
			end_h = 0;

		if (end_m > 59)
			end_m = 0;
		else if (end_m < 0)
			end_m = 0;

		// params [4..7] unused
	}

	public byte[] toBytes() {

		byte res[] = new byte[TaskProtocol.TASK_PARAM_MAX_SIZE];

		res[0] = (byte) start_h;
		res[1] = (byte) start_m;
		res[2] = (byte) end_h;
		res[3] = (byte) end_m;

		// params [4..7] unused

		return res;
	}

}
