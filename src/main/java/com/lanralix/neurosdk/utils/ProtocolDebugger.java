/*
 * Simulates device data for a debug mode. app_timer_handler reads the shared CurrentMode state
 * and, while a mode is active, advances techSize on a schedule. generateMeasInRealTime pushes
 * random readings to a listener and keeps them in a capped in-memory history. All state is static,
 * so every instance shares it, and the constructor must run before mySendBroadcast so that the
 * context is set.
 */
package com.lanralix.neurosdk.utils;

import android.content.Context;
import android.content.Intent;

import com.lanralix.neurosdk.NBLEClient;
import com.lanralix.neurosdk.def.CurrentDataOnlineListener;
import com.lanralix.neurosdk.def.NeuroParameterValue;
import com.lanralix.neurosdk.def.NeuroUtil;
import com.lanralix.neurosdk.neuro.protocol.CurrentMode;
import com.lanralix.neurosdk.neuro.protocol.DebuggerData;
import com.lanralix.neurosdk.neyrox.NeyroxLog;
import com.lanralix.neurosdk.neyrox.tools.NeyroxTools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class ProtocolDebugger {

    /**
     * Static, so constructing a second instance replaces the context for all callers.
     */
    private static Context applicationContext;

    private static boolean imitNoZ = false;
    private static boolean imitWet = false;
    private static int imitBatValue = 60;
    public ProtocolDebugger(Context c){
        applicationContext = c;
    }


    // ***********    DebugMode *******************

    private static void mySendBroadcast(String action){
        // The broadcast is limited to the package recorded in NBLEClient.
        Intent intent = new Intent(action);
        intent.setPackage(NBLEClient.getInstance().packageName);
        applicationContext.sendBroadcast(intent);
    }

    private static boolean data_meas_is_active = false;
    /**
     * Origin for dt in generateMeasInRealTime. A reset sets it to 0, so dt becomes the plain
     * current time in seconds.
     */
    private static double data_meas_start_sec = 0;

    public static double hrv_ppg_interval = 15*60;

    /**
     * Seconds between generated readings; a value of 0 or less stops that reading from being
     * produced.
     */
    public static double temp_period_s = 60;
    public static double pulse_period_s = 60;
    public static double spo_period_s = 60;
    public static double glu_period_s = 60;
    public static double breath_period_s = 60;

    public static double bpm_period_s = 60;
    public static double acc_period_s = 60;
    public static double z_period_s = 60;
    public static double steps_period_s = 60;

    /**
     * Due times compared against dt. Because they start at 0, the first generateMeasInRealTime
     * call emits every enabled reading.
     */
    private static double nextTimeZ = 0;
    private static double nextTimePulse = 0;
    private static double nextTimeSpo = 0;
    private static double nextTimeMoves = 0;
    private static double nextTimeTemp = 0;

    private static double nextTimeTech = 0;

    private static double nextTimeGlu = 0;
    private static double nextTimeBreath = 0;
    private static double nextTimeBpm = 0;
    private static double nextTimeSteps = 0;

    public static int mode_id = 0;


    /**
     * The value of CurrentMode.mode_is_active on the previous tick, used to detect when a mode
     * starts or ends.
     */
    public static boolean last_mode_is_active = false;

    private static Random random = new Random();

    /**
     * Called on each timer tick. Program 10 emits ECG chunks. Programs 20-22 build sample values
     * and add 256 to techSize each time dt reaches nextTimeTech, then schedule it a second ahead.
     * Program 23 does nothing, and any other program schedules the next report one second ahead.
     */
    public static void app_timer_handler() {

        // Updated on every tick, active or not.
        CurrentMode.mode_time_now_sec = NeuroUtil.getCurrentTimeSec();

        if (CurrentMode.mode_is_active) {
            double dt;
            // Seconds since the mode started, e.g. a start of 1000.0 and a now of 1012.5 give
            // 12.5.
            dt = (CurrentMode.mode_time_now_sec - CurrentMode.mode_time_start_sec);
            // nextTimeTech counts in mode time: each program starts its schedule at 0.
            if (!last_mode_is_active) nextTimeTech = 0;
            switch (CurrentMode.mode_program){
                case 10:

                    writeEcgInDebugMode();

                    break;
                case 20:
                    // The 1e-8 tolerance lets a dt equal to the scheduled time fire despite
                    // floating-point rounding. Cases 20-22 add 256 once a second.
                    if (dt >= nextTimeTech-1e-8){
                        double[] acc = new double[3];
                        for (int i=0; i<3; i++){
                            // Axis i gets 1 + 0.2*i plus a random 0-2, so axis 2 lies in [1.4,
                            // 3.4).
                            acc[i] = 1 + i*0.2 + random.nextDouble()*2;
                        }
                        techSize += 256;
                        nextTimeTech = dt+1;
                    }

                    break;
                case 21:
                    if (dt >= nextTimeTech-1e-8){
                        double[] pulse = new double[2];
                        // Each value stays within 20 of its base, with periods of about 31 and 21
                        // seconds.
                        pulse[0] = 30665 + 20*Math.sin(dt*0.2);
                        pulse[1] = 27135 + 20*Math.sin(dt*0.3);
                        techSize += 256;
                        nextTimeTech = dt+1;
                    }
                    break;
                case 22:
                    if (dt >= nextTimeTech-1e-8){
                        double[] z = new double[2];
                        long[] times = new long[1];
                        z[0] = 100*Math.sin(dt*0.2);
                        z[1] = 200*Math.sin(dt*0.3);
                        times[0] = (long)(dt*1000);
                        techSize += 256;
                        nextTimeTech = dt+1;
                    }
                    break;
                case 23:
                    break;
                default:
                    //делаем следующий отчет
                    nextTimeTech = dt+1;
                    break;
            }

            last_mode_is_active = CurrentMode.mode_is_active;

        }
        else {
            // Runs only on the first inactive tick after an active one.
            if (last_mode_is_active){
                switch (CurrentMode.mode_program){
                    case 10:
                    case 20:
                    case 21:
                    case 22:
                        //то есть завершили режим - установить сразу техАдрес в 0
                        techAddress = 0;
                        break;
                    default:
                        break;
                }

            }
            last_mode_is_active = CurrentMode.mode_is_active;
        }
    }

    public static void resetMeasInRealTime()
    {
        // Due times are set to the absolute current time while the origin becomes 0, so dt and the
        // due times share one scale and every reading is due on the next generate call.
        double time_sec = NeuroUtil.getCurrentTimeSec();
        nextTimeZ = time_sec;
        nextTimePulse = time_sec;
        nextTimeSpo = time_sec;
        nextTimeMoves = time_sec;
        nextTimeTemp = time_sec;
        nextTimeTech = time_sec;

        nextTimeGlu = time_sec;
        nextTimeBreath = time_sec;
        nextTimeBpm = time_sec;
        nextTimeSteps = time_sec;

        data_meas_start_sec = 0;
    }

    private static ArrayList<NeuroParameterValue> historyList = new ArrayList<NeuroParameterValue>();



    public static void generateMeasInRealTime(CurrentDataOnlineListener mListener){
        if (mListener == null) return;
        ArrayList<NeuroParameterValue> p_list = new ArrayList<NeuroParameterValue>();

        double dt;
        long time = NeyroxTools.getTimeNow();

        dt = (NeuroUtil.getCurrentTimeSec() - data_meas_start_sec);

        // A reading fires when dt reaches its due time within 1e-8 and its period is positive. The
        // next due time is dt plus the period, so a late call shifts the schedule rather than
        // catching up.
        if (dt >= nextTimeTemp-1e-8 && temp_period_s > 0) {

            // Rounds to one decimal: 36.74 becomes 367.4, which rounds to 367, and times 0.1 gives
            // about 36.7.
            p_list.add(new NeuroParameterValue(1, time, Math.round((36+random.nextDouble()*2)*10)*0.1));

            nextTimeTemp = dt + temp_period_s;
        }
        if (dt >= nextTimePulse-1e-8 && pulse_period_s > 0) {
            p_list.add(new NeuroParameterValue(2, time, Math.round(70+random.nextDouble()*10)));

            nextTimePulse = dt + pulse_period_s;
        }
        if (dt >= nextTimeSpo-1e-8 && spo_period_s > 0) {
            p_list.add(new NeuroParameterValue(4, time, Math.round(96+random.nextDouble()*2)));

            nextTimeSpo = dt + spo_period_s;
        }
        if (dt >= nextTimeMoves-1e-8 && acc_period_s > 0) {

            p_list.add(new NeuroParameterValue(5, time, Math.round(500+random.nextDouble()*10)));

            nextTimeMoves = dt + acc_period_s;
        }
        if (dt >= nextTimeSteps-1e-8 && steps_period_s > 0) {

            p_list.add(new NeuroParameterValue(7, time, Math.round(500+random.nextDouble()*100)));

            nextTimeSteps = dt + steps_period_s;
        }

        if (dt >= nextTimeBreath-1e-8 && breath_period_s > 0) {

            p_list.add(new NeuroParameterValue(9, time, Math.round(13+random.nextDouble()*5)));

            nextTimeBreath = dt + breath_period_s;
        }
        if (dt >= nextTimeGlu-1e-8 && glu_period_s > 0) {

            p_list.add(new NeuroParameterValue(8, time, Math.round(10*(4+random.nextDouble()*2))*0.1));

            nextTimeGlu = dt + glu_period_s;
        }

        if (dt >= nextTimeBpm-1e-8 && bpm_period_s > 0) {

            // старшие 16 бит - верхнее давление, младшие - нижнее
            p_list.add(new NeuroParameterValue(6, time, ((int)(120+random.nextDouble()*5) << 16) + (80+random.nextDouble()*5)));

            nextTimeBpm = dt + bpm_period_s;
        }

        // The listener gets gotDataOnline and onDataEnd only when at least one reading was due.
        if (!p_list.isEmpty()) {
            mListener.gotDataOnline(p_list);

            /** Завершили */
            NeyroxLog.log("Event MEAS_END");
            mListener.onDataEnd();
        }

        // заносим в историю

        if (historyList.size() < 2000) historyList.addAll(p_list);
    }
    /**
     * Packs the local time into bits: year-2000 in 26-31, month in 22-25, day in 17-21, hour in
     * 12-16, minute in 6-11 and second in 0-5. E.g. hour 10, minute 20 and second 30 give low bits
     * 40960 + 1280 + 30 = 42270. The year field holds 0-63.
     */
    public static long getDeviceFormatTimeSec(){
        int fmonth, fyear, fday, fsec, fmin, fhour;

        Calendar c = Calendar.getInstance();
        fmonth = c.get(Calendar.MONTH) + 1;
        fyear = c.get(Calendar.YEAR)-2000;
        fday = c.get(Calendar.DAY_OF_MONTH);
        fsec = c.get(Calendar.SECOND);
        fmin = c.get(Calendar.MINUTE);
        fhour = c.get(Calendar.HOUR_OF_DAY);

        // Only the year term is cast to long, because a year field of 32 or more shifted by 26
        // passes the int range.
        return ((long)(fyear&0x3F)<<26) + ((fmonth&0x0F)<<22) + ((fday&0x1F)<<17) + ((fhour&0x1F)<<12)
                + ((fmin&0x3F)<<6) + (fsec&0x3F);
    }

    public static void deleteHistory(){
        historyList.clear();
    }

    public static void getAllFromHistory(CurrentDataOnlineListener mListener){
        if (mListener == null) return;

        // The live history list itself is passed, so a later deleteHistory also empties what the
        // listener holds unless the listener copied it.
        mListener.gotDataOnline(historyList);
    }

    // ***********    DebugMode *******************

    public int getEcgDataFreq(){
        return 250;
    }

    public static int ecgdemoIndex = 0;
    public static long ecgdemoSize = 0;
    public static double ecgdemoDt = 0;

    /**
     * Byte count advanced by the simulated modes. techAddress is zeroed when modes 10 and 20-22
     * end.
     */
    public static long techSize = 0;
    public static long techAddress = 0;


    /**
     * Catches the ECG output up with mode time in 0.2 s chunks of 200 samples, read cyclically
     * from DebuggerData.ECGDEMO, adding 2 bytes per sample to techSize. It runs only once a full
     * second has passed since ecgdemoDt and while the mode time is within mode_time_long_sec. E.g.
     * ecgdemoDt 0 and dt 1 run the loop five times and add 2000.
     */
    public static void writeEcgInDebugMode(){

        int dt = CurrentMode.modeTimeSpentSec(true);
        if (dt < ecgdemoDt+1-1e-8 || dt > CurrentMode.mode_time_long_sec+1e-8 ) return ;

        int cnt = 200;

        while (ecgdemoDt < dt-1e-8){
            ecgdemoDt += (double)cnt/(double)1000;

            double[] samples = new double[cnt];
            for (int j=0; j<samples.length; j++){
                samples[j] = DebuggerData.ECGDEMO[ecgdemoIndex];
                ecgdemoIndex++;
                if (ecgdemoIndex >= DebuggerData.ECGDEMO.length) ecgdemoIndex = 0;
            }

            techSize += cnt*2;
        }
    }

}
