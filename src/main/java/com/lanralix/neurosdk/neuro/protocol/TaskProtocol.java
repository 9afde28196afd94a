/*
 * Shared task constants: the type codes, the eight-byte parameter size, the 19-byte record size,
 * and two reserved 16-bit period values.
 */
package com.lanralix.neurosdk.neuro.protocol;

public class TaskProtocol {	 
	public static final int TASK_PARAM_MAX_SIZE = 8;
	
    //task type
    public static final int TASK_NONE = 0;
    public static final int TASK_LED = 1;
    public static final int TASK_VIBRO = 2;
    public static final int TASK_GENERATOR = 3;
    public static final int TASK_SLEEP = 4;
    public static final int TASK_Z_CONTROL = 5;
    public static final int TASK_MEAS = 6;
    public static final int TASK_WAIT_TIME = 7;
    
    //Task repeat periods
    public static final int PERIOD_END  = 0xFFFF;
    public static final int PERIOD_ONCE = 0xFFFE;
    
    public static final int TASK_SIZE = 19;
}
