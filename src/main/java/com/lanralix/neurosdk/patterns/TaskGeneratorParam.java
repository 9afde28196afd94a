/*
 * Holds two generator settings, mode and submode, each kept in the range 1 to 3, and converts them
 * to and from the first two bytes of a task's parameter block.
 */
package com.lanralix.neurosdk.patterns;

import com.lanralix.neurosdk.utils.Transform;

@SuppressWarnings({"unused"} )
public class TaskGeneratorParam {

    //////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////   параметры генератора  //////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////
    private final static int SIZE = 2;

    public TaskGeneratorParam(){}

    public TaskGeneratorParam(byte[] params){
        // An array shorter than two bytes leaves both defaults of 1; params must not be null.
        if (params.length < SIZE)
            return;
        mode = Transform.mybyte(params[0]);
        submode = Transform.mybyte(params[1]);
        // контроль диапазона
        if (mode > 3)
            mode = 3;
        else if (mode < 1)
            mode = 1;
        // Same clamp as mode: a value of 7 becomes 3 and a value of 0 becomes 1.
        if (submode > 3)
            submode = 3;
        else if (submode < 1)
            submode = 1;
    }

    /**
     * Выбор режима работы, диапазон 1-3
     * по умолчанию - 1
     * 1 byte: uint8_t 0-255
     */
    public int mode = 1;
    /**
     * Дополнительный параметр режима, диапазон 1-3
     * 1 byte: uint8_t 0-255
     */
    public int submode = 1;


    /**
     * Сериализация
     * @return массив байт, представляющий настройки
     */
    public byte[] toBytes(){
        // Bytes 2 to 7 stay zero.
        byte[] res = new byte[TaskProtocol.TASK_PARAM_MAX_SIZE];
        res[0] = (byte) mode;
        res[1] = (byte) submode;
        return res;
    }
}
