package com.lanralix.neurosdk.patterns;

/**
 * Constants shared by Task and the parameter classes. Task types must fit the one-byte Task.type.
 * PERIOD_END and PERIOD_ONCE are the top two values (65535, 65534) of the two-byte period field.
 * TASK_SIZE = 1 + 4 + 4 + 2 + 8 = 19 fixes the offsets in Task.toBytes, and TASK_PARAM_MAX_SIZE is
 * the length of every parameter block.
 */
public class TaskProtocol {
    /**
     * Размер параметров одной задачи
     */
    public final static int TASK_PARAM_MAX_SIZE = 8;
    //////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////  типы заданий  //////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Нет задания
     */
    public final static int TASK_NONE = 0;
    /**
     * Задание "работа подсветки"
     */
    public final static int TASK_LED = 1;
    /**
     * Включение вибрации
     */
    public final static int TASK_VIBRO = 2;
    /**
     * Запись параметра генератора
     */
    public final static int TASK_GENERATOR = 3 ;
    /**
     * Сон устройства
     */
    public final static int TASK_SLEEP = 4;
    /**
     * Управление z осью
     */
    public final static int TASK_Z_CONTROL = 5;
    /**
     * Задание измерения параметра
     */
    public final static int TASK_MEAS = 6;
    /**
     * Ожидание в заданном интервале времени
     */
    public final static int TASK_WAIT_TIME = 7;
    //////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////  константы периода //////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Конец записи заданий
     */
    public final static int PERIOD_END = 65535;
    /**
     * Выполнить один раз.
     */
    public final static int PERIOD_ONCE = 65534;
    // длина задания в байтах
    public final static int TASK_SIZE = 1 + 4 + 4 + 2 + 8;

    public TaskProtocol(){}
}
