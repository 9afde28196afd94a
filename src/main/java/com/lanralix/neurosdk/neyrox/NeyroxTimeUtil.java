/*
 * Packs a date into an 8-byte BLE time stamp: the year low byte first, then month 1–12, day, hour,
 * minute and second, and last a weekday number where Monday is 0 and Sunday is 6. The fields are
 * read in the default time zone.
 */
package com.lanralix.neurosdk.neyrox;

import java.util.Calendar;
import java.util.Date;

public class NeyroxTimeUtil
{

    public static byte[] makeBleTimeNow()
    {
        return makeBleTime(new Date());
    }

    public static byte[] makeBleTime(Date date)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int year = c.get(Calendar.YEAR);
        int mon = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        // Calendar numbers Sunday as 1 through Saturday as 7. The remap gives Monday 2→0, Saturday
        // 7→5 and Sunday 1→6.
        int week = c.get(Calendar.DAY_OF_WEEK);
        if (week == 1)
            week = 6;
        else
            week = week - 2;
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        int sec = c.get(Calendar.SECOND);

        byte[] mass = new byte[8];
        // The year is split into two bytes, low byte first; for example 0x07D0 becomes 0xD0 then
        // 0x07.
        mass[0] = (byte) (year & 0xFF);
        mass[1] = (byte) ((year >> 8) & 0xFF);
        mass[2] = (byte) mon;
        mass[3] = (byte) day;
        mass[4] = (byte) hour;
        mass[5] = (byte) min;
        mass[6] = (byte) sec;
        mass[7] = (byte)  week;

        return mass;
    }
}
