/*
 * Holds a daily time window from start_h:start_m to end_h:end_m and maps it to the first four
 * bytes of a task parameter block, one byte per field in that order. Values read from bytes are
 * range-checked, but an out-of-range value is reset to zero rather than clamped.
 */
package com.lanralix.neurosdk.patterns;

import com.lanralix.neurosdk.utils.Transform;

@SuppressWarnings({"unused"} )
public class TaskWaitTimeParam {//время с __:__ до __:__
    //////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////   интервал ожидания  /////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////
    private final static int SIZE = 4;

    public TaskWaitTimeParam(){}

    public TaskWaitTimeParam(byte[] params) {
        if (params.length < SIZE)
            return;
        start_h = Transform.mybyte(params[0]);
        start_m = Transform.mybyte(params[1]);
        // Hours up to 24 are accepted; 25 becomes 0, as does any negative result.
        if (start_h > 24)
            start_h = 0;
        else if (start_h < 0)
            start_h = 0;
        // Minutes above 59 reset to 0, so 60 becomes 0 rather than 59.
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
    }

    /**
     * Час старта
     * по умолчанию: 23
     * 1 byte: uint8_t 0-255
     */
    public int start_h = 23;
    /**
     * Минуты старта
     * по умолчанию: 0
     * 1 byte: uint8_t 0-255
     */
    public int start_m = 0;
    /**
     * Час окончания
     * по умолчанию: 8
     * 1 byte: uint8_t 0-255
     */
    public int end_h = 8;
    /**
     * Минуты окончания
     * по умолчанию: 0
     * 1 byte: uint8_t 0-255
     */
    public int end_m = 0;


    public byte[] toBytes(){
        // Bytes 4 to 7 stay zero; the public fields are written without a range check and the cast
        // keeps only the low eight bits, so an hour of 300 is sent as 44.
        byte[] res = new byte[TaskProtocol.TASK_PARAM_MAX_SIZE];
        res[0] = (byte) start_h;
        res[1] = (byte) start_m;
        res[2] = (byte) end_h;
        res[3] = (byte) end_m;
        return res;
    }
}
