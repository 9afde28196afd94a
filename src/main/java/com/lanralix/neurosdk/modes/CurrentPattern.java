package com.lanralix.neurosdk.modes;

import com.lanralix.neurosdk.neuro.protocol.Pattern;
import com.lanralix.neurosdk.neuro.protocol.Transform;

/**
 * CurrentPattern.java
 * класс для хранения паттерна выполняющегося в данный момент
 */

public class CurrentPattern {

    /**
     * Total byte length of pattern_mass: a 6-byte header plus 19 bytes per task.
     */
    public static long size = 0;                                //размер паттерна
    public static long packet_size = 0;                         //размер буфера для одной посылки
    public static long position = 0;                            //текущая позиция в паттерне (в байтах)
    public static byte pattern_mass[] = null;                   //паттерн (инициализровать всегда перед запуском команды START)

    /**
     * Rebuilds pattern_mass from scratch and rewinds position to 0. Layout: 4 bytes workTimeS, 2
     * bytes task count, then each task's bytes in list order. Each task must serialize to exactly
     * 19 bytes to fit the size computed here. Example: 3 tasks give 6 + 3*19 = 63 bytes.
     */
    public static void updateFromPattern(Pattern pattern)
    {
        size = 6 + pattern.taskList.size()*19;
        pattern_mass = new byte[(int)size];
        position = 0;

        byte[] data = Transform.bytesFromUint32(pattern.workTimeS);
        for (int i = 0; i < 4; i++)
            pattern_mass[i] = data[i];

        data = Transform.bytesFromUint16(pattern.taskList.size());
        for (int i = 0; i < 2; i++)
            pattern_mass[4+i] = data[i];

        // Task records start right after the 6-byte header.
        int index = 6;
        for (int i = 0; i < pattern.taskList.size(); i++)
        {
            data = pattern.taskList.get(i).toBytes();
            for (int j = 0; j < data.length; j++)
                pattern_mass[index + j] = data[j];
            index += data.length;
        }

    }
}
