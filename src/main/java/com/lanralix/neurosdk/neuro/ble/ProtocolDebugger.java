/*
 * Simulates a measuring device on the phone side. Commands given to writeCMD and readCMD raise
 * package-scoped broadcasts, and getResponse then builds the byte frame for that command; each
 * frame starts with 90, the command code and the payload length. All state is static and shared.
 * startProgram and stopProgram set the running program and the measurement schedule, and
 * app_timer_handler advances them on each tick, growing techSize, which commands 13 and 14 report
 * and page through. When online mode is on, app_timer_handler also calls notifyUpdate to push a
 * notification frame into NeuroBLEDevice, while generateMeasInRealTime separately produces random
 * parameter values for a listener and keeps a bounded history. An instance must be constructed
 * before any broadcast, since the broadcasts use the context it stores.
 */
package com.lanralix.neurosdk.neuro.ble;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanralix.neurosdk.NBLEClient;
import com.lanralix.neurosdk.def.CurrentDataOnlineListener;
import com.lanralix.neurosdk.def.NeuroParameterValue;
import com.lanralix.neurosdk.def.NeuroUtil;
import com.lanralix.neurosdk.neuro.protocol.CurrentMode;
import com.lanralix.neurosdk.neuro.protocol.DebuggerData;
import com.lanralix.neurosdk.neuro.protocol.Pattern;
import com.lanralix.neurosdk.neuro.protocol.PrivateProtocol;
import com.lanralix.neurosdk.neuro.protocol.Task;
import com.lanralix.neurosdk.neuro.protocol.TaskMeasParam;
import com.lanralix.neurosdk.neuro.protocol.TaskProtocol;
import com.lanralix.neurosdk.neuro.protocol.Transform;
import com.lanralix.neurosdk.neyrox.NeyroxLog;
import com.lanralix.neurosdk.neyrox.tools.NeyroxTools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class ProtocolDebugger {

    /**
     * Held statically, so the most recently constructed instance's context serves every static
     * broadcast; until one is constructed it is null.
     */
    private static Context applicationContext;

    public ProtocolDebugger(Context context){
        applicationContext = context;
    }

    /**
     * Simulated status flags and battery level, copied into the command 12 response at byte 14 and
     * byte 16.
     */
    private static boolean imitNoZ = false;
    private static boolean imitWet = false;
    private static int imitBatValue = 60;

    /**
     * True while program 23 runs with a pattern; it lengthens the command 12 response from 25 to
     * 61 bytes. data_meas_start_sec is the origin the schedulers subtract from the current time.
     */
    private static boolean data_meas_is_active = false;
    private static double data_meas_start_sec = 0;
    public static double hrv_ppg_interval = 15 * 60.0;
    /**
     * Sampling periods in seconds; a value of zero or below disables that parameter in both
     * getResponse and generateMeasInRealTime, and startProgram sets five of them from the pattern.
     */
    public static double temp_period_s = 60;
    public static double pulse_period_s = 60;
    public static double spo_period_s = 60;
    public static double glu_period_s =  60;
    public static double breath_period_s =  60;
    public static double bpm_period_s =  60;
    public static double acc_period_s = 60;
    public static double z_period_s = 60;
    public static double steps_period_s = 60;

    /**
     * Next due times in seconds since data_meas_start_sec, one per parameter, shared by the
     * command 12 response and generateMeasInRealTime, except nextTimeTech, which app_timer_handler
     * measures in mode time.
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

    /**
     * Identifier passed to startProgram and echoed in command 12 responses.
     */
    public static int mode_id = 0;


    /**
     * Value of CurrentMode.mode_is_active seen on the previous tick, used to detect when a program
     * starts or stops.
     */
    public static boolean last_mode_is_active = false;

    /**
     * Called periodically; the mode time is refreshed first, so dt and later readers of
     * CurrentMode.mode_time_now_sec see this tick's time.
     */
    public static void app_timer_handler(){
        CurrentMode.mode_time_now_sec = NeuroUtil.getCurrentTimeSec();
        if(CurrentMode.mode_is_active){
            double dt = CurrentMode.mode_time_now_sec - CurrentMode.mode_time_start_sec;
            // nextTimeTech counts in mode time: each program starts its schedule at 0.
            if(!last_mode_is_active) nextTimeTech = 0;

            switch(CurrentMode.mode_program){
                case 10:
                    writeEcgInDebugMode();
                    break;
                case 20:
                    // Programs 20-22 add 256 to techSize once a second.
                    if(dt >= nextTimeTech - 1e-8){
                        double[] acc = new double[3];
                        for(int i=0;i<acc.length;i++) acc[i] = 1 + i * 0.2 + random.nextDouble() * 2;

                        techSize+=256;
                        nextTimeTech = dt + 1;
                    }
                    break;
                case 21:
                    if(dt >= nextTimeTech - 1e-8){
                        double[] pulse = new double[2];
                        pulse[0] = 30665.0 + 20.0 * Math.sin(dt * 0.2);
                        pulse[1] = 27135.0 + 20.0 * Math.sin(dt * 0.3);

                        techSize+=256;
                        nextTimeTech = dt + 1;
                    }
                    break;
                case 22:
                    if(dt >= nextTimeTech - 1e-8){
                        double[] z = new double[2];
                        long[] times = new long[1];
                        z[0] = 100.0 * Math.sin(dt * 0.2);
                        z[1] = 200.0 * Math.sin(dt * 0.3);
                        times[0] = (long)(dt * 1000);
                        techSize+=256;
                        nextTimeTech = dt + 1;
                    }
                    break;
                case 23:
                    break;
                default:
                    // Other programs only keep the deadline one second ahead; techSize does not
                    // change for them.
                    nextTimeTech = dt + 1;
                    break;
            }

            last_mode_is_active = CurrentMode.mode_is_active;
            // While a program is running no online notifications are sent
            return;
        }else{

            // On the tick a program ends, programs that produce tech data rewind the read address
            // so the next paging starts from zero, while techSize is kept.
            if(last_mode_is_active){
                switch (CurrentMode.mode_program){
                    case 10:
                    case 20:
                    case 21:
                    case 22:
                        techAddress = 0;
                        break;

                }
            }
            last_mode_is_active = CurrentMode.mode_is_active;
        }

        // Online notifications only go out while no program runs and startNotifyMode has enabled
        // them.
        if(mode_online_enabled){
            notifyUpdate();
        }
    }

    /**
     * Restricting the intent to the client's package limits delivery to that app rather than any
     * receiver with a matching action.
     */
    private static void mySendBroadcast(String broadcastString){
        Intent intent = new Intent(broadcastString);
        intent.setPackage(NBLEClient.getInstance().packageName);
        applicationContext.sendBroadcast(intent);
    }


    /**
     * Codes 12, 13 and 16 only broadcast, 14 first takes the read address from PrivateProtocol, 15
     * clears the tech data size, 17 applies the pending notify command without a broadcast, and
     * other codes are ignored.
     */
    public static void writeCMD(int cmd){
        switch (cmd){
            case 12:
                mySendBroadcast("com.lanralix.neurotracker.ble.write_data_private");
                break;
            case 14:
                techAddress = PrivateProtocol.tech_current_adress;
                mySendBroadcast("com.lanralix.neurotracker.ble.write_data_private");
                break;
            case 15:
                techSize = 0;
                mySendBroadcast("com.lanralix.neurotracker.ble.write_data_private");
                break;
            case 13:
            case 16:
                mySendBroadcast("com.lanralix.neurotracker.ble.write_data_private");
                break;
            case 17:
                setNotifyCmd(PrivateProtocol.cmd_notify_cmd);
                break;
        }
    }
    /**
     * Only commands 12 to 16 produce a read broadcast; other codes do nothing.
     */
    public static void readCMD(int cmd){
        switch (cmd){
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                mySendBroadcast("com.lanralix.neurotracker.ble.read_data_private");
                break;
        }
    }

    /**
     * Byte 0 of every frame is 90, byte 1 the command and byte 2 the length minus those 3 header
     * bytes; codes other than 12 to 16 return null.
     */
    public static byte[] getResponse(int cmd){
        switch (cmd){
            case 12:
                byte[] mass;
                if(data_meas_is_active){
                    // 61 bytes while measuring: 25 status bytes, then 4 flag bytes and eight
                    // 4-byte values; otherwise only the 25 status bytes, so the length byte is 58
                    // or 22.
                    mass = new byte[61];
                }else {
                    mass = new byte[25];
                }
                int idx = 0;
                mass[idx++] = 90;
                mass[idx++] = (byte) cmd;
                mass[idx++] = (byte)(mass.length - 3);
                mass[idx++] = CurrentMode.mode_program;
                mass[idx++] = CurrentMode.mode_mode;

                // Byte 5 is 2 while the program's duration has not elapsed and 4 once it has,
                // followed by elapsed and total seconds; 30 s into a 60 s program gives 2, 30, 60.
                if(CurrentMode.mode_is_active){
                    int mode_time_spent_sec = (int)(CurrentMode.mode_time_now_sec - CurrentMode.mode_time_start_sec);
                    if(mode_time_spent_sec < CurrentMode.mode_time_long_sec){
                        mass[idx++] = 2;
                    }else{
                        mass[idx++] = 4;
                    }
                    Transform.uint32ToBytes(mode_time_spent_sec, mass, idx);
                    idx += 4;

                    Transform.uint32ToBytes((int)CurrentMode.mode_time_long_sec, mass, idx);
                    idx += 4;
                }else{
                    mass[idx++] = 0;
                    Transform.uint32ToBytes(0, mass, idx);
                    idx += 4;

                    Transform.uint32ToBytes(0, mass, idx);
                    idx += 4;
                }
                // The top bit of byte 5 marks online mode and is set after the state value, so
                // both share the byte, e.g. 2 becomes 0x82.
                if(mode_online_enabled) mass[5] |= (byte)0b10000000;
                // Status byte 14 is 1, or 2 when imitNoZ, plus 4 when imitWet; both set gives 6.
                int wet = imitWet ? 0b00000100 : 0;
                mass[idx] = (byte)(1 + wet);
                if(imitNoZ) mass[idx] = (byte)(2 + wet);
                idx++;

                mass[idx++] = 1;
                mass[idx++] = (byte) imitBatValue;

                // Bytes 17-20 echo mode_id; bytes 21-24 are a flag word that is zero here, and its
                // first byte is cleared again after writing.
                Transform.uint32ToBytes(mode_id, mass, idx);
                idx += 4;


                long flags = 0;
                Transform.uint32ToBytes(flags, mass, idx);
                idx += 4;

                mass[idx - 4] = 0;

                // This schedule uses the same due-time fields as generateMeasInRealTime, so a due
                // parameter is consumed by whichever of the two runs first.
                if(data_meas_is_active){


                    double dt = NeuroUtil.getCurrentTimeSec() - data_meas_start_sec;
                    // Bits 0, 5 and 6 all depend on the Z deadline, which is advanced only at bit
                    // 6, so the three are always set together.
                    if(dt >= nextTimeZ - 1E-8 && z_period_s > 0){
                        flags |= 0b00000001;
                    }
                    if(dt >= nextTimeTemp - 1E-8 && temp_period_s > 0){
                        flags |= 0b00000010;
                        nextTimeTemp = dt + temp_period_s;
                    }
                    if(dt >= nextTimePulse - 1E-8 && pulse_period_s > 0){
                        flags |= 0b00000100;
                        nextTimePulse = dt + pulse_period_s;
                    }
                    if(dt >= nextTimeSpo - 1E-8 && spo_period_s > 0){
                        flags |= 0b00001000;
                        nextTimeSpo = dt + spo_period_s;
                    }
                    if(dt >= nextTimeMoves - 1E-8 && acc_period_s > 0){
                        flags |= 0b00010000;
                        nextTimeMoves = dt + acc_period_s;
                    }
                    if(dt >= nextTimeZ - 1E-8 && z_period_s > 0){
                        flags |= 0b00100000;
                    }

                    if(dt >= nextTimeZ - 1E-8 && z_period_s > 0){
                        flags |= 0b01000000;
                        nextTimeZ = dt + z_period_s;
                    }




                    Transform.uint32ToBytes(flags, mass, idx);
                    idx += 4;

                    // Values are written only when some flag is set; otherwise the 32 value bytes
                    // stay zero. Fractional values are scaled by 100, e.g. a temperature of 36.57
                    // goes out as 3657.
                    if(flags > 0){

                        Transform.uint32ToBytes((long)(120 + 10 * random.nextDouble()), mass, idx);
                        idx += 4;

                        double temp = 36.0 + 2.0 * random.nextDouble();

                        Transform.uint32ToBytes((long)(temp * 100.0), mass, idx); // temp
                        idx += 4;

                        double pulse = 70.0 + 10.0 * random.nextDouble();
                        Transform.uint32ToBytes((long)(pulse * 100.0), mass, idx); // pulse
                        idx += 4;

                        double spo_val = 96.0 + 2.0 * random.nextDouble();
                        Transform.uint32ToBytes((long)(spo_val * 100.0), mass, idx); // SpO2
                        idx += 4;

                        Transform.uint32ToBytes((long)(500 + 10 * random.nextDouble()), mass, idx); // moves
                        idx += 4;


                        double val = 500.0 + 10.0 * random.nextDouble();

                        Transform.uint32ToBytes((long)(val), mass, idx);
                        idx += 4;

                        val = 500.0 + 10.0 * random.nextDouble();
                        Transform.uint32ToBytes((long)(val), mass, idx);
                        idx += 4;
                        // The last field is the packed local time from getDeviceFormatTimeSec,
                        // ending at byte 60.
                        Transform.uint32ToBytes(getDeviceFormatTimeSec(), mass, idx); // time
                    }

                }

                return mass;
            case 13:
                // Command 13 reports the total tech data size in bytes 3-6.
                mass = new byte[7];
                idx = 0;
                mass[idx++] = 90;
                mass[idx++] = (byte) cmd;
                mass[idx++] = (byte)(mass.length - 3);
                Log.d("DEBUGGER","Tech size is " + techSize);
                Transform.uint32ToBytes(techSize, mass, idx);
                return mass;
            case 14:
                // Page size is what remains past techAddress, capped at 200, or 0 once the address
                // has reached the size; size 456 at address 300 gives 156, and at address 0 it
                // gives 200.
                int sz = techAddress >= techSize ? 0 : techSize - techAddress > 200 ? 200 : (int)(techSize - techAddress);

                try {
                    // Blocks the calling thread for half a second before answering; an interrupt
                    // ends the wait early without an error.
                    Thread.sleep(500);
                }catch (InterruptedException e){}
                catch (Exception ex){
                    ex.printStackTrace();
                }

                // The frame holds the address and the page size, followed by sz data bytes that
                // are left zero.
                mass = new byte[11 + sz];
                idx = 0;
                mass[idx++] = 90;
                mass[idx++] = (byte) cmd;
                mass[idx++] = (byte)(mass.length - 3);
                Transform.uint32ToBytes(techAddress, mass, idx);
                idx += 4;

                Transform.uint32ToBytes(sz, mass, idx);
                return mass;
            case 15:

                // The reply to the clear command carries a single zero byte.
                mass = new byte[4];
                idx = 0;
                mass[idx++] = 90;
                mass[idx++] = (byte) cmd;
                mass[idx++] = (byte)(mass.length - 3);
                mass[idx++] = 0;
                return mass;
            case 16:
                // A fixed 9-byte payload that depends on no state.
                mass = new byte[12];
                idx = 0;
                mass[idx++] = 90;
                mass[idx++] = (byte) cmd;
                mass[idx++] = (byte)(mass.length - 3);
                mass[idx++] = 2;


                mass[idx++] = 0;
                mass[idx++] = 1;
                mass[idx++] = 2;
                mass[idx++] = 3;

                mass[idx++] = 4;
                mass[idx++] = 23;
                mass[idx++] = 1;
                mass[idx++] = 2;
                return mass;
            default:

                break;
        }
        return null;
    }

    /**
     * Shared generator for all simulated values.
     */
    private static Random random = new Random();
    /**
     * Values produced by generateMeasInRealTime, kept until deleteHistory.
     */
    private static ArrayList<NeuroParameterValue> historyList = new ArrayList<>();

    /**
     * Sets every due time to the absolute current second and the origin to zero, so dt then equals
     * absolute time and every enabled parameter is due on the next call to generateMeasInRealTime
     * or the next command 12 reply.
     */
    public static void resetMeasInRealTime(){
        double now = NeuroUtil.getCurrentTimeSec();
        nextTimeZ = now;
        nextTimePulse = now;
        nextTimeSpo = now;
        nextTimeMoves = now;
        nextTimeTemp = now;
        nextTimeTech = now;
        nextTimeGlu = now;
        nextTimeBreath = now;
        nextTimeBpm = now;
        nextTimeSteps = now;

        data_meas_start_sec = 0;
    }

    /**
     * Emits one value for each enabled parameter whose due time has come, then reschedules it one
     * period later, with all values in a call sharing one timestamp; codes are 1 temperature, 2
     * pulse, 4 SpO2, 5 moves, 7 steps, 9 breath, 8 glucose and 6 BPM.
     */
    public static void generateMeasInRealTime(CurrentDataOnlineListener listener){
        if(listener == null) return;
        ArrayList<NeuroParameterValue> list = new ArrayList<>();


        long date = NeyroxTools.getTimeNow() ;


        double dt = NeuroUtil.getCurrentTimeSec() - data_meas_start_sec;
        if(dt >= nextTimeZ - 1E-8 && z_period_s > 0){//Z
        }
        if(dt >= nextTimeTemp - 1E-8 && temp_period_s > 0){//Temperature
            double val = 36.0 + 2.0 * random.nextDouble();
            // Rounded to one decimal: 36.74 becomes 367 tenths, about 36.7.
            list.add(new NeuroParameterValue(1, date, Math.round(val * 10) * 0.1));
            nextTimeTemp = dt + temp_period_s;
        }
        if(dt >= nextTimePulse - 1E-8 && pulse_period_s > 0){//Pulse
            double val = 70.0 + 10.0 * random.nextDouble();
            list.add(new NeuroParameterValue(2, date, Math.round(val)));
            nextTimePulse = dt + pulse_period_s;
        }
        if(dt >= nextTimeSpo - 1E-8 && spo_period_s > 0){//SpO2
            double val = 96.0 + 2.0 * random.nextDouble();
            list.add(new NeuroParameterValue(4, date, Math.round(val)));
            nextTimeSpo = dt + spo_period_s;
        }
        if(dt >= nextTimeMoves - 1E-8 && acc_period_s > 0){//Moves
            double val = 500.0 + 10.0 * random.nextDouble();
            list.add(new NeuroParameterValue(5, date, Math.round(val)));
            nextTimeMoves = dt + acc_period_s;
        }

        if(dt >= nextTimeSteps - 1E-8 && steps_period_s > 0){//Steps
            double val = 500.0 + 100.0 * random.nextDouble();
            list.add(new NeuroParameterValue(7, date, Math.round(val)));
            nextTimeSteps = dt + steps_period_s;
        }

        if(dt >= nextTimeBreath - 1E-8 && breath_period_s > 0){//BREATH
            double val = 13.0 + 5.0 * random.nextDouble();
            list.add(new NeuroParameterValue(9, date, Math.round(val)));
            nextTimeBreath = dt + breath_period_s;
        }
        if(dt >= nextTimeGlu - 1E-8 && glu_period_s > 0){//GLu
            double val = 4.0 + 2.0 * random.nextDouble();
            list.add(new NeuroParameterValue(8, date, Math.round(val * 10) * 0.1));
            nextTimeGlu = dt + glu_period_s;
        }
        if(dt >= nextTimeBpm - 1E-8 && bpm_period_s > 0){//BPM
            double val = 120 + 5.0 * random.nextDouble();
            double val2 = 80 + 5.0 * random.nextDouble();
            // Two readings are packed in one double, the truncated first in the upper 16 bits and
            // the second added unrounded; 122.3 and 82.7 give 122 << 16 = 7995392, plus 82.7 =
            // 7995474.7.
            list.add(new NeuroParameterValue(6, date, ((int)val << 16) + val2));
            nextTimeBpm = dt + bpm_period_s;
        }
        if(dt >= nextTimeZ - 1E-8 && z_period_s > 0){//Z
        }
        // Only this Z check moves the Z deadline; the earlier empty checks see the same due state.
        if(dt >= nextTimeZ - 1E-8 && z_period_s > 0){//Z
            nextTimeZ = dt + z_period_s;
        }
        // Nothing is sent on a call where no parameter is due; otherwise the batch is followed by
        // onDataEnd.
        if(list.isEmpty() == false){
            listener.gotDataOnline(list);
            NeyroxLog.log("Event MEAS_END");
            listener.onDataEnd();
        }
        // The size is checked before a batch is appended, so the history can pass 2000 by at most
        // one batch of up to 8 values.
        if(historyList.size() < 2000){
            historyList.addAll(list);
        }
    }

    /**
     * Packs local time into bit fields: years since 2000 in bits 26-31, month 1-12 in 22-25, day
     * in 17-21, hour in 12-16, minute in 6-11 and second in 0-5. The time part of 9:30:15 gives (9
     * << 12) + (30 << 6) + 15 = 38799. The 6-bit year mask keeps only offsets 0 to 63.
     */
    public static long getDeviceFormatTimeSec(){
        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(Calendar.MONTH) + 1;//Месяц
        int year = calendar.get(Calendar.YEAR) - 2000;//Год
        int day = calendar.get(Calendar.DAY_OF_MONTH);//День
        int sec = calendar.get(Calendar.SECOND);//Секунды
        int min = calendar.get(Calendar.MINUTE);//Минуты
        int hour = calendar.get(Calendar.HOUR_OF_DAY);//Часы

        return ((((long)(year)) & 0x3F) << 26) + (((month) & 0x0F) << 22) + (((day) & 0x1F) << 17) + ((hour & 0x1F) << 12) + ((min & 0x3F) << 6) + (sec & 0x3F);
    }

    public static void deleteHistory(){
        historyList.clear();
    }



    /**
     * Hands the listener the history list object itself, not a copy.
     */
    public static void getAllFromHistory(CurrentDataOnlineListener listener){
        if(listener == null) return;
        listener.gotDataOnline(historyList);
    }

    /**
     * notify_mode selects the simulation, notify_value_data is the frame buffer whose first
     * notify_value_data_len bytes are sent, and the counter byte rises by one per frame, wrapping
     * from 127 to -128.
     */
    static byte notify_mode = PrivateProtocol.CMD_NOTIFY_MODE_NONE;
    static byte notify_value_counter = 0;
    static byte[] notify_value_data = new byte[220];
    static int notify_value_data_len = 0;
    static byte notify_value_state = 0; //0 - none; 1 - calibration; 2 - run
    static int debug_pulsoxim_index = 0;
    /**
     * Read position in the pulse oximeter demo tables, bounded by the IR table length.
     */
    static int debug_pulsoxim_size = DebuggerData.PULSOXIM_IR.length;

    /**
     * Set by startNotifyMode; it enables notifyUpdate from the timer and the online bit in command
     * 12 responses.
     */
    static boolean mode_online_enabled = false;

    static double notify_mode_start_time_s = 0;
    /**
     * STOP and SAVE only force state 2 and keep the current mode; SAVE also stores both currents
     * times ten, red in the upper 16 bits and IR in the lower, so red 12 and IR 8 store (120 <<
     * 16) + 80 = 7864400. Any other mode restarts from state 0 with an empty frame and the demo
     * tables rewound.
     */
    private static void setNotifyCmd(byte mode){
        if(mode == PrivateProtocol.CMD_NOTIFY_MODE_STOP){
            notify_value_state = 2;
            return;
        }
        if(mode == PrivateProtocol.CMD_NOTIFY_MODE_SAVE){
            notify_value_state = 2;
            int red = PrivateProtocol.cmd_notify_red * 10;
            int ir = PrivateProtocol.cmd_notify_ir * 10;
            PrivateProtocol.settings.red_ir_current = (long)(red << 16) + ir;

            return;
        }

        notify_mode = mode;
        notify_value_counter = 0;
        notify_value_data_len = 0;
        notify_value_state = 0;
        debug_pulsoxim_index = 0;
    }

    public static void notifyUpdate(){

        // Every frame starts as the 4-byte header; only the pulse calibration case lengthens it.
        notify_value_data_len = 4;




        switch(notify_mode){
            case PrivateProtocol.CMD_NOTIFY_MODE_NONE:
                notify_value_state = 0;
                break;
            // Calibration modes move from 0 to 1 on the first frame, then to 2 once more than 5
            // seconds have passed; state 2 is kept until setNotifyCmd resets it.
            case PrivateProtocol.CMD_NOTIFY_MODE_CALIBR_ACC:
            case PrivateProtocol.CMD_NOTIFY_MODE_CALIBR_EDA:
                switch(notify_value_state){
                    case 2:
                        break;
                    case 0:

                        notify_value_state = 1;
                        notify_mode_start_time_s = NeuroUtil.getCurrentTimeSec();
                        break;
                    case 1:
                        if(NeuroUtil.getCurrentTimeSec() - notify_mode_start_time_s > 5.0){
                            notify_value_state = 2;
                        }
                        break;
                }
                break;

            // Pulse calibration stays in state 1 for 60 seconds, each frame adding two fixed bytes
            // and 25 IR/RED pairs of 4 bytes each from offset 6, for 206 bytes within the 220-byte
            // buffer.
            case PrivateProtocol.CMD_NOTIFY_MODE_CALIBR_PUL:

                switch(notify_value_state){
                    case 2:
                        break;
                    case 0:
                        notify_value_state = 1;
                        notify_mode_start_time_s = NeuroUtil.getCurrentTimeSec();
                        break;
                    case 1:
                        double dt = NeuroUtil.getCurrentTimeSec() - notify_mode_start_time_s;
                        if(dt > 60.0){
                            notify_value_state = 2;
                        }else{
                            notify_value_data[4] = 85;
                            notify_value_data[5] = 98;
                            int cnt = 25;

                            for(int i=0;i<cnt;i++) {
                                // Past the end of the demo tables, pairs are sent as zeros while
                                // the index keeps counting; the second frame uses entries 25 to
                                // 49.
                                if (debug_pulsoxim_index < debug_pulsoxim_size) {
                                    Transform.uint32ToBytes(DebuggerData.PULSOXIM_IR[debug_pulsoxim_index], notify_value_data, 6 + i * 8); // IR
                                    Transform.uint32ToBytes(DebuggerData.PULSOXIM_RED[debug_pulsoxim_index], notify_value_data, 6 + i * 8 + 4); // RED
                                } else {
                                    Transform.uint32ToBytes(0, notify_value_data, 6 + i * 8); // IR
                                    Transform.uint32ToBytes(0, notify_value_data, 6 + i * 8 + 4); // RED
                                }
                                debug_pulsoxim_index++;
                            }
                            notify_value_data_len = 6 + cnt * 8;
                        }

                        break;
                }
                break;
        }
        // The header is written last, so it reflects any state change made in this frame.
        notify_value_counter++;
        notify_value_data[0] = 90;
        notify_value_data[1] = notify_mode;
        notify_value_data[2] = notify_value_state;
        notify_value_data[3] = notify_value_counter;
        // A fresh array of the frame length is handed to the device object before the broadcast,
        // so each notification carries only this frame's bytes.
        NeuroBLEDevice.getInstance().notifyReadData = new byte[notify_value_data_len];
        for(int i=0;i<notify_value_data_len;i++){
            NeuroBLEDevice.getInstance().notifyReadData[i] = notify_value_data[i];
        }
        mySendBroadcast("com.lanralix.neurotracker.ble.read_data_notify");
    }

    /**
     * Restarts the frame counter and resets the mode start time that app_timer_handler measures
     * from.
     */
    public static void startNotifyMode(){
        notify_value_data_len = 0;
        notify_value_counter = 0;
        mode_online_enabled = true;
        CurrentMode.mode_time_start_sec = NeuroUtil.getCurrentTimeSec();
    }

    /**
     * Returns the state machine to NONE, so frames sent after re-enabling carry state 0 until
     * setNotifyCmd picks a mode.
     */
    public static void stopNotifyMode(){
        mode_online_enabled = false;
        notify_mode = PrivateProtocol.CMD_NOTIFY_MODE_NONE;
        notify_value_data_len = 0;
        notify_value_counter = 0;
    }

    /**
     * Only program 23 has stop handling here; stopping it returns command 12 responses to the
     * short form.
     */
    public static void stopProgram(byte prg){
        switch(prg){
            case 23:
                data_meas_is_active = false;
                break;
        }
    }

    /**
     * Programs that generate tech data restart with empty counters, program 23 rebuilds the
     * measurement schedule from the pattern's measurement tasks, and mode_id is stored for every
     * program.
     */
    public static void startProgram(byte prg, byte mode, int id, int period, Pattern pattern){

        switch (prg){
            case 10:
            case 20:
            case 21:
            case 22:
            case 24:
                ecgdemoDt = 0;
                techSize = 0;
                techAddress = 0;
                break;
        }

        switch (prg){
            case 23:
                // Without a pattern the schedule is still reset, but command 12 responses stay in
                // the short form.
                data_meas_is_active = pattern != null;
                data_meas_start_sec = NeuroUtil.getCurrentTimeSec();

                // These stay off unless the pattern has a task for them.
                pulse_period_s = -1;
                spo_period_s = -1;
                temp_period_s = -1;
                acc_period_s = -1;
                z_period_s = -1;
                nextTimeZ = 0;
                nextTimeTemp = 0;
                nextTimePulse = 0;
                nextTimeSpo = 0;
                nextTimeMoves = 0;

                if(pattern != null){

                    // Only TASK_MEAS tasks with a parameter set a period, and if several name the
                    // same parameter the last one wins; the glucose, breath, BPM and steps periods
                    // are not touched here.
                    for(int i=0;i< pattern.taskList.size();i++){
                        Task item = pattern.taskList.get(i);
                        if(item.type == TaskProtocol.TASK_MEAS && item.param != null){
                            TaskMeasParam param = new TaskMeasParam(item.param);
                            switch(param.parameter){
                                case TaskMeasParam.PARAMETER_PULSE:
                                    pulse_period_s = item.period;
                                    break;
                                case TaskMeasParam.PARAMETER_TEMP:
                                    temp_period_s = item.period;
                                    break;
                                case TaskMeasParam.PARAMETER_MOVES:
                                    acc_period_s = item.period;
                                    break;
                                case TaskMeasParam.PARAMETER_Z:
                                    z_period_s = item.period;
                                    break;
                                case TaskMeasParam.PARAMETER_SPO:
                                    spo_period_s = item.period;
                                    break;
                            }
                        }
                    }

                }
                break;
        }

        mode_id = id;
    }
    /**
     * ecgdemoIndex cycles through DebuggerData.ECGDEMO, ecgdemoDt is the mode time in seconds
     * already turned into data, techSize counts generated bytes and techAddress is the read
     * position for command 14.
     */
    public static int ecgdemoIndex = 0;
    public static long ecgdemoSize = 0;
    public static double ecgdemoDt = 0;
    public static long techSize = 0;
    public static long techAddress = 0;


    public int getEcgDataFreq(){
        return 250;
    }

    /**
     * Catches up with the mode time in 0.2 s steps of 200 samples each, adding 2 bytes per sample
     * to techSize, but only once a whole second has passed since ecgdemoDt and while still within
     * the program duration. With ecgdemoDt 0 and dt 1, five steps run, giving 1000 samples and
     * 2000 bytes.
     */
    public static void writeEcgInDebugMode(){
        int dt = CurrentMode.modeTimeSpentSec(true);
        if(dt >= ecgdemoDt + 1 - 1E-8 && dt <= CurrentMode.mode_time_long_sec + 1E-8){
            int N = 200;


            // The 1e-8 margin stops an extra step when repeated 0.2 additions land just below dt.
            while(ecgdemoDt < dt - 1E-8) {
                ecgdemoDt+= 0.2;

                double[] samples = new double[N];

                for (int i = 0; i < N; i++) {
                    samples[i] = DebuggerData.ECGDEMO[ecgdemoIndex];
                    ecgdemoIndex++;
                    if (ecgdemoIndex >= DebuggerData.ECGDEMO.length) ecgdemoIndex = 0;
                }

                techSize += N * 2;
            }
        }
    }
}
