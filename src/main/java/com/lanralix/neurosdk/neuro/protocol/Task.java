/*
 * Holds one scheduled device task and converts it to the fixed 19-byte wire record, or to and from
 * a flat JSON object. The record is the type byte, little-endian start and end times, a 16-bit
 * period, and the eight parameter bytes that the Task*Param classes produce as eight-byte arrays.
 * Callers store those arrays with setParam.
 */
package com.lanralix.neurosdk.neuro.protocol;

import org.json.JSONObject;

public class Task {	 
	
	public byte type = TaskProtocol.TASK_NONE;
    public long time_start_s = 0;
    public long time_end_s = 0;
    public long period = 0;
    public byte param[] = new byte[TaskProtocol.TASK_PARAM_MAX_SIZE];
    
    
    private  static final String TYPE = "type";
    private  static final String PERIOD = "period";
    private  static final String TIME_START_S = "time_start_s";
    private  static final String TIME_END_S = "time_end_s";
    private  static final String PARAM_SIZE = "param_size";
    private  static final String PARAM = "param";
    
    public byte[] toBytes()
    {
    	// task (19 bytes)
   	    //1 byte - type
   	    //4 bayte - time start
   	    //4 bayte - time end
   	    //2 bayte - period
   	    //8 bayte - param
   	    byte res[] = new byte[TaskProtocol.TASK_SIZE];
   	    // The offsets are type 0, start 1..4, end 5..8, period 9..10 and param 11..18, totalling
   	    // TASK_SIZE 19. A period above 0xFFFF keeps only its low 16 bits.
   	    res[0] = type;
   	    byte data[] = Transform.bytesFromUint32(time_start_s);
   	    for(int i = 0; i < 4; i++)
   		    res[1 + i] = data[i];
   	    data = Transform.bytesFromUint32(time_end_s);
   	    for(int i = 0; i < 4; i++)
   		    res[5 + i] = data[i];
   	    data = Transform.bytesFromUint16(period);
   	    for(int i = 0; i < 2; i++)
   		    res[9 + i] = data[i];
   	    for(int i = 0; i < TaskProtocol.TASK_PARAM_MAX_SIZE; i++)
   		    res[11 + i] = param[i];
   	    return res;
    }
    
    /**
     * Copies at most eight bytes. A shorter array overwrites only a prefix, so later bytes keep
     * their earlier values. A null p throws.
     */
    public void setParam(byte[] p)
    {
    	int len = p.length;
    	if(len > TaskProtocol.TASK_PARAM_MAX_SIZE) len = TaskProtocol.TASK_PARAM_MAX_SIZE;
    	for(int i = 0; i < len; i++) param[i] = p[i];
    }
    
	public void copyValues(Task task) {
		if (task == null) return;

		type = task.type;
		time_start_s = task.time_start_s;
		time_end_s = task.time_end_s;
		period = task.period;
		// Assumes the source param array is at least as long as this one; both hold
		// TASK_PARAM_MAX_SIZE bytes when left as constructed.
		for (int i = 0; i < param.length; i++)
			param[i] = task.param[i];
	}

	/**
	 * Params are stored under the keys param0..param7 as signed values from -128 to 127. Any
	 * exception yields an empty string.
	 */
	public String toJsonString() {
		try {
			JSONObject jsonObject = new JSONObject();

			jsonObject.put(TYPE, type);
			jsonObject.put(PERIOD, period);
			jsonObject.put(TIME_START_S, time_start_s);
			jsonObject.put(TIME_END_S, time_end_s);
			jsonObject.put(PARAM_SIZE, param.length);
			for (int i = 0; i < param.length; i++) {
				jsonObject.put(PARAM + i, (int) param[i]);
			}
			return jsonObject.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}	
	
	/**
	 * Missing keys or bad JSON return a default Task rather than null, and the catch discards any
	 * partly filled task. A param_size above 8 is capped, and a smaller one leaves the rest zero;
	 * for example, param_size 2 reads only param0 and param1. Values are cast to byte, so 200
	 * becomes -56.
	 */
	public static Task fromJsonString(String str) {
		try {
			Task task = new Task();
			JSONObject jsonObject = new JSONObject(str);

			task.type = (byte) jsonObject.getInt(TYPE);
			task.period = jsonObject.getLong(PERIOD);
			task.time_start_s = jsonObject.getLong(TIME_START_S);
			task.time_end_s = jsonObject.getLong(TIME_END_S);
			int len = jsonObject.getInt(PARAM_SIZE);
			if (len > task.param.length) {
				len = task.param.length;
			}
			for (int i = 0; i < len; i++) {
				task.param[i] = (byte) jsonObject.getInt(PARAM + i);
			}

			return task;
		} catch (Exception ex) {
		}
		return new Task();
	}	
	
}
