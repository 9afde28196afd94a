/*
 * Decodes an online current-measurement block: a 4-byte mask, then a fixed 4-byte slot for each
 * value, then a packed device timestamp. Temperature, pulse, SpO2 and moves become
 * NeuroParameterValue entries with codes 1, 2, 4 and 5. Each entry matching the registered real
 * parameter goes to its response. The whole list then goes to the online listener. Both receivers
 * are static and replaced by their setters.
 */
package com.lanralix.neurosdk.neuro.protocol;

import com.lanralix.neurosdk.NeuroBLEDataResponse;
import com.lanralix.neurosdk.def.CurrentDataOnlineListener;
import com.lanralix.neurosdk.def.NeuroParameterValue;
import com.lanralix.neurosdk.neyrox.tools.NeyroxTools;

import java.util.ArrayList;
import java.util.Calendar;

public class PrivateProtocolOnline {
    /**
     * 36 bytes: mask at 0, Z 4, temp 8, pulse 12, SpO2 16, moves 20, Z 1 kHz 24, Z2 28, timestamp
     * 32.
     */
    public static final int CURR_MEAS_DATA_SIZE = 4*9;

    public static final int CURR_MEAS_DATA_MASK_NO = 0x00;
    public static final int CURR_MEAS_DATA_MASK_Z = 0x01;
    public static final int CURR_MEAS_DATA_MASK_TEMP = 0x02;
    public static final int CURR_MEAS_DATA_MASK_PULSE = 0x04;
    public static final int CURR_MEAS_DATA_MASK_SPO2 = 0x08;
    public static final int CURR_MEAS_DATA_MASK_MOVES = 0x10;
    public static final int CURR_MEAS_DATA_MASK_Z_1KHZ = 0x20;
    public static final int CURR_MEAS_DATA_MASK_Z2 = 0x40;

    public static final int CURR_MEAS_DATA_MASK_ALL = 0x7F;

    private static CurrentDataOnlineListener currentDataOnlineListener = null;
    static public void setCurrentDataOnlineListener(CurrentDataOnlineListener listener) {
        currentDataOnlineListener = listener;
    }

    /**
     * -1 matches no parameter code, so nothing is forwarded until setRealParameterResponse is
     * called.
     */
    private static int realParameter = -1;
    private static NeuroBLEDataResponse realResponse = null;
    static public void setRealParameterResponse(int parameter, NeuroBLEDataResponse response) {
        realParameter = parameter;
        realResponse = response;
    }

    public static int curr_meas_data_mask;

    // Each value has a fixed 4-byte slot after the mask, whether its mask bit is set or not
    public static void parse_curr_meas_data(byte[] data, int start) {
        // Fewer than 28 bytes after start leaves the previous mask in place and notifies no one.
        if (data.length-start < 28) {
            return;
        }
        curr_meas_data_mask = (int) Transform.getUint32(data, 0+start);

        // A zero mask is stored but sends no callback, not even an empty list.
        if (curr_meas_data_mask == 0)
        {
            return;
        }

        ArrayList<NeuroParameterValue> list = new ArrayList<NeuroParameterValue>();

        long timeMs = 0;
        // The device timestamp is read only from a full 36-byte block; shorter blocks are stamped
        // with the current time.
        if (data.length >= CURR_MEAS_DATA_SIZE+start)
        {
            long timeS = Transform.getUint32(data, CURR_MEAS_DATA_SIZE-4+start);

            timeMs = getDateFromDeviceTimeSec(timeS);
        } else
        {
            timeMs = NeyroxTools.getTimeNow();
        }

        if ((curr_meas_data_mask & CURR_MEAS_DATA_MASK_Z) != 0)
        {
            double val = Transform.getUint32(data, 4+start);
        }


        if ((curr_meas_data_mask & CURR_MEAS_DATA_MASK_TEMP) != 0)
        {
            // Temperature arrives in hundredths: 3665 becomes 36.65.
            double val = Transform.getUint32(data, 8+start) / 100.0;

            list.add(new NeuroParameterValue(1, timeMs, val));
        }

        if ((curr_meas_data_mask & CURR_MEAS_DATA_MASK_PULSE) != 0)
        {
            // Pulse is in hundredths and then rounded: 7250 becomes 72.5, which rounds to 73.
            double val = Math.round((Transform.getUint32(data, 12+start) / 100.0));

            list.add(new NeuroParameterValue(2, timeMs, val));
        }

        if ((curr_meas_data_mask & CURR_MEAS_DATA_MASK_SPO2) != 0)
        {
            // SpO2 in hundredths: 9712 becomes 97.12.
            double val = (Transform.getUint32(data, 16+start) / 100.0);

            list.add(new NeuroParameterValue(4, timeMs, val));
        }

        if ((curr_meas_data_mask & CURR_MEAS_DATA_MASK_MOVES) != 0)
        {
            // Moves are passed on as the raw count.
            double val = (Transform.getUint32(data, 20+start));

            list.add(new NeuroParameterValue(5, timeMs, val));
        }

        // The response of getRealParameterValue gets each value of its parameter as it arrives.
        for (NeuroParameterValue value : list)
            if (value.parameter == realParameter && realResponse != null)
                realResponse.onDataResponse(0, NeuroParameterValue.getObjectParameterValue(value.parameter, value.value));

        // Blocks of 28 to 35 bytes deliver the list here and skip the last two slots and the
        // timestamp.
        if (data.length-start < CURR_MEAS_DATA_SIZE)
        {
            if (currentDataOnlineListener != null)
            {
                currentDataOnlineListener.gotDataOnline(list);
            }

            return;
        }

        if ((curr_meas_data_mask & CURR_MEAS_DATA_MASK_Z_1KHZ) != 0)
        {
            double val = (double) Transform.getUint32(data, 24+start);
        }

        if ((curr_meas_data_mask & CURR_MEAS_DATA_MASK_Z2) != 0)
        {
            double val = (double) Transform.getUint32(data, 28+start);
        }

        if (currentDataOnlineListener != null)
        {
            currentDataOnlineListener.gotDataOnline(list);
        }
    }

    /**
     * Unpacks the timestamp by bit fields: seconds in bits 0-5, minutes 6-11, hour 12-16, day
     * 17-21, month 22-25 and years since 2000 in 26-31.
     */
    private static long getDateFromDeviceTimeSec(long timeS)
    {
        // The milliseconds field is never set, so the result keeps the current time's millisecond.
        Calendar calendar = Calendar.getInstance();
        int sec = (int) (timeS & 0x3f);
        int min = (int) ((timeS >> 6) & 0x3f);
        int hour = (int) ((timeS >> 12) & 0x1f);
        int day = (int) ((timeS >> 17) & 0x1f);
        int month = (int) ((timeS >> 22) & 0xf);
        int year = (int) ((timeS >> 26) & 0x3f);
        year += 2000;
        try {
            // The device month is 1-based, while Calendar.MONTH is 0-based; a field value of 1
            // becomes 0.
            calendar.set(Calendar.MONTH, month - 1);
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.SECOND, sec);
            calendar.set(Calendar.MINUTE, min);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
        } catch (Exception ex)
        {
            return NeyroxTools.getTimeNow();
        }

        return calendar.getTimeInMillis();
    }
}
