/*
 * Holds motor vibration settings: a run time in milliseconds and start and stop frequencies in
 * hertz. The byte constructor reads three 16-bit values at offsets 0, 2 and 4 and clamps them, and
 * toBytes writes them back at the same offsets, so clamped settings survive a round trip.
 */
package com.lanralix.neurosdk.patterns;

import com.lanralix.neurosdk.utils.Transform;

@SuppressWarnings({"unused"} )
public class TaskVibroParam {
    //////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////   управление вибро  //////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////
    private final static int SIZE = 6;

    public TaskVibroParam(){}

    public TaskVibroParam(byte[] params){
        // Arrays shorter than six bytes keep the defaults of 1000 ms, 1 Hz and 1 Hz.
        if (params.length < SIZE)
            return;
        wrkTime_ms = Transform.getUint16(params, 0);
        startFreq_hz = Transform.getUint16(params, 2);
        stopFreq_hz = Transform.getUint16(params, 4);
        // контроль диапазона
        if (wrkTime_ms > 64000)
            wrkTime_ms = 64000;
        // Run time has only an upper bound, so 0 stays 0, while frequencies are pinned to 1..20: 0
        // becomes 1 and 25 becomes 20.
        if (startFreq_hz > 20)
            startFreq_hz = 20;
        else if (startFreq_hz < 1)
            startFreq_hz = 1;
        if (stopFreq_hz > 20)
            stopFreq_hz = 20;
        else if (stopFreq_hz < 1)
            stopFreq_hz = 1;
    }

    /**
     * Время работы движков, мс, не более 64000
     * по умолчанию 1000мс
     * 2 byte: uint16_t 0-65535
     */
    public int wrkTime_ms = 1000;
    /**
     * Начальная частота включения движков, от 1 до 20 Гц
     * по умолчанию 1
     * 2 byte: uint16_t 0-65535
     */
    public int startFreq_hz = 1;
    /**
     * Конечная частота работы движков, от 1 до 20 Гц
     * по умолчанию 1
     * 2 byte: uint16_t 0-65535.
     */
    public int stopFreq_hz = 1;

    public byte[] toBytes(){
        byte[] res = new byte[TaskProtocol.TASK_PARAM_MAX_SIZE];
        byte[] data = Transform.bytesFromUint16(wrkTime_ms);
        for (int i=0; i<2; i++)
            res[0+i] = data[i];
        data = Transform.bytesFromUint16(startFreq_hz);
        for (int i=0; i<2; i++)
            res[2+i] = data[i];
        data = Transform.bytesFromUint16(stopFreq_hz);
        for (int i=0; i<2; i++)
            res[4+i] = data[i];
        // Bytes 6 and 7 stay zero.
        return res;
    }
}
