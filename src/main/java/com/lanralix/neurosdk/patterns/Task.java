package com.lanralix.neurosdk.patterns;

import com.lanralix.neurosdk.utils.Transform;

import org.json.JSONObject;

/**
 * Содержит структуру, описывающую Задание. Состояние устройства можно задать несколькими заданиями.
 */
@SuppressWarnings({ "unused" } )
public class Task {
    // A default task has type 0 (TaskProtocol.TASK_NONE), zero times and period, and eight zero
    // parameter bytes.
    public Task() {
    }

    /**
     * Тип задания. Заполняется значениями из TaskProtocol
     * 1 byte: uint8_t 0-255
     */
    public byte type = 0;
    /**
     * Время начала выполнения задания. 4 byte
     */
    public long time_start_s = 0;
    /**
     * Время окончания выполнения задания. 4 byte
     */
    public long time_end_s = 0;
    /**
     * Период повторения задания. Может задаваться константами PERIOD_END, PERIOD_ONCE.
     * 2 byte: uint16_t 0-65535
     */
    public long period = 0;
    /**
     * Дополнительные параметры задания. Содержимое зависит от типа задания.
     * 8 byte
     */
    public byte[] param = new byte[TaskProtocol.TASK_PARAM_MAX_SIZE];

    //////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////      ключи для сохранения  заданий      /////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////
    private static final String TYPE = "type";
    private static final String PERIOD = "period";
    private static final String TIME_START_S = "time_start_s";
    private static final String TIME_END_S = "time_end_s";
    private static final String PARAM_SIZE = "param_size";
    private static final String PARAM="param";
    //////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////  методы формировнаия строки  ////////////////////////////
    /////////////////////////////////////////  1 Задание         ////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Формирование 19 байтного массива задания
     * @return byte[] представявляющий Задание
     */
    public byte[] toBytes() {
        // Byte layout: [0] type, [1..4] time_start_s, [5..8] time_end_s, [9..10] period, [11..18]
        // param. These offsets must add up to TaskProtocol.TASK_SIZE, which is 19.
        byte[] res = new byte[TaskProtocol.TASK_SIZE];
        byte[] data;
        int i;
        res[0] = type;
        data = Transform.bytesFromUint32(time_start_s);
        for (i = 0; i < 4; i++) {
            res[1 + i] = data[i];
        }

        data = Transform.bytesFromUint32(time_end_s);
        for (i = 0; i < 4; i++) {
            res[5 + i] = data[i];
        }
        data = Transform.bytesFromUint16(period);
        for (i = 0; i < 2; i++) {
            res[9 + i] = data[i];
        }

        // Reads exactly 8 param bytes. Because param is public, assigning it a shorter array makes
        // this line throw ArrayIndexOutOfBoundsException.
        for (i = 0; i < TaskProtocol.TASK_PARAM_MAX_SIZE; i++) {
            res[11 + i] = param[i];
        }

        return res;
    }


    //////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////  установка параметра  ///////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Установка парамертов задания
     *
     * @param p byte массив длиной до TaskProtocol.TASK_PARAM_MAX_SIZE
     */
    public void setParam(byte[] p) {
        int i, len;
        // Copies at most TASK_PARAM_MAX_SIZE bytes and drops any extra ones. A shorter input
        // leaves the remaining bytes as they were, e.g. a 3-byte input changes only param[0..2]. A
        // null p throws NullPointerException.
        len = p.length;
        if (len > TaskProtocol.TASK_PARAM_MAX_SIZE) {
            len = TaskProtocol.TASK_PARAM_MAX_SIZE;
        }

        for (i = 0; i < len; i++) {
            param[i] = p[i];
        }

    }

    /**
     * Копирует поля другой задачи в поля Задания
     * @param other Задание
     */
    public void copyValues(Task other)
    {
        // A null source leaves this task unchanged.
        if (other == null)
            return;
        type = other.type;
        time_start_s=other.time_start_s;
        time_end_s = other.time_end_s;
        period = other.period;
        // Copies element by element into this task's own array, so copyValues does not make the
        // two tasks share param.
        for (int i=0; i<param.length; i++)
            param[i] = other.param[i];
    }


    /**
     * Возвращает задания, в виде json строки
     * @return строка, содержащая Задание
     */
    public String toJsonString()
    {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put(TYPE, type);
            jsonObject.put(PERIOD, period);
            jsonObject.put(TIME_START_S, time_start_s);
            jsonObject.put(TIME_END_S, time_end_s);
            // Each param byte goes out as its own key, "param0" to "param7", with its signed
            // value. For example, 0xFF is stored as -1; fromJsonString casts it back, so the byte
            // survives the round trip.
            jsonObject.put(PARAM_SIZE, param.length);
            for (int i = 0; i< param.length; i++){
                jsonObject.put(PARAM+i, param[i]);
            }
            return jsonObject.toString();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        // An empty string is returned only when building the JSON fails.
        return "";
    }

    /**
     * Восстанавливает задание, из json строки
     * @param str - строка, содержащая Задание
     * @return задание
     */
    public static Task fromJsonString(String str){
        Task task;
        JSONObject jsonObject;
        try {
            task = new Task();
            jsonObject = new JSONObject(str);
            // A missing key or unparsable text lands in the catch, so the caller gets a fresh
            // default Task rather than a partly filled one.
            task.type = (byte) jsonObject.getInt(TYPE);
            task.period = jsonObject.getLong(PERIOD);
            task.time_start_s = jsonObject.getLong(TIME_START_S);
            task.time_end_s = jsonObject.getLong(TIME_END_S);
            // A param_size above 8 is cut to 8. A smaller value leaves the remaining bytes zero,
            // and a negative one copies nothing.
            int len = jsonObject.getInt(PARAM_SIZE);
            if (len > task.param.length)
                len = task.param.length;
            for (int i=0; i<len; i++){
                task.param[i] = (byte) jsonObject.getInt(PARAM+i);
            }
            return task;
        }catch (Exception ex){
            // при ошибке разбора возвращается задание по умолчанию
        }
        return new Task();
    }
}
