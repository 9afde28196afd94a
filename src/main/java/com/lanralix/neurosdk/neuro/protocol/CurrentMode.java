/*
 * Global static state for the running device mode and its timers, read and written from anywhere
 * without synchronization. modeTimeToStr formats elapsed seconds as HH:MM:SS. modeTimeSpentSec
 * returns the same number unformatted. Both take elapsed time from now minus start in debug mode,
 * and from the accumulated spent time otherwise.
 */
package com.lanralix.neurosdk.neuro.protocol;

public class CurrentMode {
    public static byte mode_program = 0;
    public static byte mode_mode = 0;
    public static int mode_id = 0;
    public static int mode_id_write = 0;
    public static boolean mode_is_active = false;

    public static boolean data_available = false;
    public static double mode_time_start_sec = 0;
    public static double mode_time_now_sec = 0;
    public static double mode_time_long_sec = 0;
    public static int mode_time_long_sec_need = 0;
    public static double mode_time_spent_sec = 0;

    public static boolean data_notify_is_active = false;
    public static double data_notify_start_sec = 0;
    public static double data_notify_now_sec = 0;

    public static final int SPECIAL_SIZE = 8;


    public static String modeTimeToStr(boolean isDebug)
    {
        int dt;
        if (isDebug)
        {
            // Casting truncates fractions, so 12.9 elapsed seconds counts as 12.
            dt = (int)(mode_time_now_sec - mode_time_start_sec);
        } else
        {
            dt = (int)(mode_time_spent_sec);
        }
        // Example: dt = 3725 gives sec 5, m 2, h 1, and the result is "01:02:05".
        int sec = dt % 60;
        int m = (dt / 60) % 60;
        // Hours wrap at 24, so 90000 s (25 h) is shown as "01:00:00".
        int h = (dt / 3600) % 24;

        String res = "";
        String s = Integer.toString(h);
        while (s.length() < 2)
        {
            s = "0" + s;
        }
        res = s + ":";

        s = Integer.toString(m);
        while (s.length() < 2)
        {
            s = "0" + s;
        }
        res = res + s + ":";

        s = Integer.toString(sec);
        while (s.length() < 2)
        {
            s = "0" + s;
        }
        res = res + s;

        return res;
    }

    public static int modeTimeSpentSec(boolean isDebug)
    {
        if (isDebug)
        {
            return (int)(mode_time_now_sec - mode_time_start_sec);
        } else {
            return (int)(mode_time_spent_sec);
        }
    }

    public static boolean data_online_first = true;
}
