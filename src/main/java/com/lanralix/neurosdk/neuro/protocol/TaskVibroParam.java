/*
 * Encodes the vibration work time and the start and stop frequencies as three little-endian uint16
 * values in bytes 0..5 of the parameter block.
 */
package com.lanralix.neurosdk.neuro.protocol;

public class TaskVibroParam {

	private static final int SIZE = 6;

	public int wrkTime_ms = 1000;
	public int startFreq_hz = 1;
	public int stopFreq_hz = 1;

	public TaskVibroParam() {
	}

	public TaskVibroParam(byte[] params) {

		if (params.length < SIZE)
			return;

		// Parsed values are clamped: work time to at most 64000 ms, and each frequency to 1..20
		// Hz. For example, start-frequency bytes 00 00 give 0, which is raised to 1.
		wrkTime_ms = Transform.getUint16(params, 0);
		startFreq_hz = Transform.getUint16(params, 2);
		stopFreq_hz = Transform.getUint16(params, 4);

		if (wrkTime_ms > 64000)
			wrkTime_ms = 64000;

		if (startFreq_hz > 20)
			startFreq_hz = 20;
		else if (startFreq_hz < 1)
			startFreq_hz = 1;

		if (stopFreq_hz > 20)
			stopFreq_hz = 20;
		else if (stopFreq_hz < 1)
			stopFreq_hz = 1;

		// params [6..7] unused
	}

	public byte[] toBytes() {

		byte res[] = new byte[TaskProtocol.TASK_PARAM_MAX_SIZE];
		// toBytes does not clamp, so a value above 65535 keeps only its low 16 bits.
		byte data[] = Transform.bytesFromUint16(wrkTime_ms);

		for (int i = 0; i < 2; i++)
			res[0 + i] = data[i];

		data = Transform.bytesFromUint16(startFreq_hz);
		for (int i = 0; i < 2; i++)
			res[2 + i] = data[i];

		data = Transform.bytesFromUint16(stopFreq_hz);
		for (int i = 0; i < 2; i++)
			res[4 + i] = data[i];

		// params [6..7] unused

		return res;
	}

}
