/*
 * Carries eight raw Z-axis control bytes unchanged between a task parameter block and an int
 * array.
 */
package com.lanralix.neurosdk.patterns;

@SuppressWarnings({"unused"} )
public class TaskZControlParam {
    //////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////     контроль z    //////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////
    public static final int SIZE = 8;
    int params[];

    public TaskZControlParam(){
        params = new int[SIZE];
        for (int i =0; i<SIZE; i++)
            params[i] = 0;
    }

    public TaskZControlParam(byte[] par){
        params = new int[SIZE];
        // Anything shorter than eight bytes leaves all eight entries zero.
        if (par.length < SIZE)
            return;
        // Each byte is sign-extended, so 0xFF is stored as -1; toBytes casts it back to 0xFF.
        for (int i =0; i<SIZE; i++)
            params[i] = par[i];
    }

    public byte[] toBytes(){
        byte[] res = new byte[TaskProtocol.TASK_PARAM_MAX_SIZE];
        for (int i = 0; i < Math.min(TaskProtocol.TASK_PARAM_MAX_SIZE, SIZE); i++)
            res[0 + i] = (byte) params[i];
        return res;
    }
}
