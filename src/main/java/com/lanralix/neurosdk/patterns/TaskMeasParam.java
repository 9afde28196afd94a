package com.lanralix.neurosdk.patterns;

@SuppressWarnings({"unused"} )
public class TaskMeasParam {// задание измерения
    //////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////     опрос датчиков ///////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Записывать данные Z акселерометра
     */
    public final static int PARAMETER_Z 		= 0;
    /**
     * Записывать данные температуры
     */
    public final static int PARAMETER_TEMP		= 1;
    /**
     * Записывать данные пульса
     */
    public final static int PARAMETER_PULSE =	2;
    /**
     * Записывать данные кислорода
     */
    public final static int PARAMETER_SPO	=	3;
    /**
     * Записывать данные движений
     */
    public final static int PARAMETER_MOVES	= 4;
    /**
     * Записывать данные шагов
     */
    public final static int PARAMETER_STEPS	= 5;
    private final static int SIZE = 1;

    public TaskMeasParam(){};

    public TaskMeasParam(byte[] params){
        // An empty array keeps PARAMETER_Z.
        if (params.length < SIZE)
            return;
        // params[0] is a signed Java byte, so raw values above 127 arrive negative, e.g. 0xC8
        // gives -56. toBytes casts the value back to the same byte.
        parameter = params[0];
    }


    /**
     * Какой параметр будем измерять.
     * 1 byte: uint8_t 0-255
     */
    public int parameter = PARAMETER_Z;

    public byte[] toBytes(){
        // Only byte 0 carries data; bytes 1..7 stay zero.
        byte[] res = new byte[TaskProtocol.TASK_PARAM_MAX_SIZE];
        res[0] = (byte) parameter;
        return res;
    }
}
