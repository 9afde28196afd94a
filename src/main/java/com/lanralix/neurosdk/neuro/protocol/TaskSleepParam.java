/*
 * Stores a sleep delay in seconds as a little-endian uint32 in the first four of eight parameter
 * bytes. Input shorter than four bytes keeps the one-second default.
 */
package com.lanralix.neurosdk.neuro.protocol;

public class TaskSleepParam {

	private static final int SIZE = 4;

	public long delay_s = 1;

	public TaskSleepParam() {
	}

	public TaskSleepParam(byte[] params) {

		if (params.length < SIZE)
			return;

		delay_s = Transform.getUint32(params, 0);

		// params [4..7] unused
	}

	public byte[] toBytes() {

		byte res[] = new byte[TaskProtocol.TASK_PARAM_MAX_SIZE];
		byte data[] = Transform.bytesFromUint32(delay_s);

		for (int i = 0; i < 4; i++)
			res[0 + i] = data[i];

		// params [4..7] unused

		return res;
	}

}
