/*
 * Holds eight raw parameter values for the Z control task and copies them to and from the
 * parameter block byte for byte.
 */
package com.lanralix.neurosdk.neuro.protocol;

public class TaskZControlParam {
	public static final int SIZE = 8;
	
	int params[] = new int[SIZE];
	
    public TaskZControlParam()
    {
    	for(int i = 0; i < SIZE; i++)
    		params[i] = 0;    			
    }
    public TaskZControlParam(byte par[])
    {
    	if(par.length < SIZE)
    		return;
    	
    	for(int i = 0; i < SIZE; i++)
		    params[i] =  par[i];
    }
    
    public byte[] toBytes()
    {
        byte res[] = new byte[TaskProtocol.TASK_PARAM_MAX_SIZE];
        int size = Math.min(TaskProtocol.TASK_PARAM_MAX_SIZE, SIZE);
        for(int i = 0; i < size; i++)
    	    res[0 + i] = (byte)params[i];
        
    	return res;
    }
}
