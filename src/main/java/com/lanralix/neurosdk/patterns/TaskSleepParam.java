/*
 * Holds a sleep duration in seconds and packs it into the first four bytes of an eight-byte task
 * parameter block, or unpacks it from one.
 */
package com.lanralix.neurosdk.patterns;

import com.lanralix.neurosdk.utils.Transform;

@SuppressWarnings({"unused"} )
public class TaskSleepParam {
    //////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////     управление общим сном     /////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////
    private final static int SIZE = 4;

    public TaskSleepParam(){};

    public TaskSleepParam(byte[] params){
        // Fewer than four bytes leaves delay_s at its default of 1.
        if (params.length < SIZE)
            return;
        delay_s = Transform.getUint32(params, 0);
    }

    /**
     * Время сна, с
     * По умолчанию 1 сек.
     * 4 byte: uint32_t 0-4,294,967,295
     */
    public long delay_s = 1;

    public byte[] toBytes(){
        // Bytes 4 to 7 stay zero; bytes 0 to 3 follow the same layout the constructor reads.
        byte[] res = new byte[TaskProtocol.TASK_PARAM_MAX_SIZE];
        byte[] data = Transform.bytesFromUint32(delay_s);
        for (int i=0; i<4; i++)
            res[0+i] = data[i];
        return res;
    }
}
