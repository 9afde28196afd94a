package com.lanralix.neurosdk.patterns;

import com.lanralix.neurosdk.utils.Transform;

@SuppressWarnings({"unused"} )
public class TaskLedParam {
    //////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////   управление лед  //////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Цвет RGB: отсутствие цвета
     */
    public final static int RGBLED_COLOR_NONE	= 0;
    /**
     * Цвет RGB: красный
     */
    public final static int RGBLED_COLOR_RED		= 1;
    /**
     * Цвет RGB: зеленый
     */
    public final static int RGBLED_COLOR_GREEN	= 2;
    /**
     * Цвет RGB: синий
     */
    public final static int RGBLED_COLOR_BLUE	= 4;
    private final static int SIZE = 6;

    public TaskLedParam(){}

    public TaskLedParam(byte[] params){
        // Needs at least 6 bytes. A shorter array keeps all defaults: 200 ms, no colour, motors
        // off.
        if (params.length < SIZE)
            return;
        // Layout is [0..3] delay_on_ms, [4] led_rgb, [5] on_move, mirrored by toBytes. No range
        // check is applied.
        delay_on_ms = Transform.getUint32(params, 0);
        led_rgb = params[4];
        on_move = params[5];
    }

    /**
     * Интервал включения лед, мс
     * по умолчанию delay_on_ms = 200
     * 4 byte: uint32_t 0-4,294,967,295
     */
    public long delay_on_ms = 200;
    /**
     * Цвет лед, битовая маска
     * bit 0 - красный
     * bit 1 - зеленый
     * bit 2 - синий
     * Для смешивания цветов нужно сложить значения.
     * 1 byte: uint8_t 0-255
     */
    public byte led_rgb = 0;
    /**
     * Режим работы движков при включении лед
     * 0 - выключить (по умолчанию)
     * 1 - включить
     * 1 byte: uint8_t 0-255
     */
    public byte on_move = 0;
    // 6 байт

    public byte[] toBytes(){
        byte[] res = new byte[TaskProtocol.TASK_PARAM_MAX_SIZE];
        byte[] data = Transform.bytesFromUint32(delay_on_ms);
        for (int i=0; i<4; i++)
            res[0+i] = data[i];
        // led_rgb is a bit mask, e.g. red plus blue is 1 + 4 = 5.
        res[4] = led_rgb;
        res[5] = on_move;
        // Bytes 6 and 7 are unused padding of the 8-byte parameter block.
        res[6] = 0;
        res[7] = 0;
        return res;
    }
}
