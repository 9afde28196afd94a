/*
 * Builds Pattern objects: ordered lists of Task entries, each with a type, a period, start and end
 * seconds, and a parameter block serialized by a param class. The clinic day and night builders
 * read a "selected" flag and a "period" for each measurement from NeuroDeviceModes for that mode.
 * The standard builder uses fixed periods. The selected builder reads the static PrivateProtocol
 * settings. One selection always adds a pulse task and an SpO2 task together. Tasks go into the
 * list in code order, and the night pattern begins with an LED task, a wait-time task and two red
 * LED tasks before any measurement.
 */
package com.lanralix.neurosdk.neuro.protocol;

import android.content.Context;

import com.lanralix.neurosdk.modes.NeuroDeviceModes;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DevicePatterns {
    /**
     * End time for open-ended tasks; 100000 s is about 27.8 hours.
     */
    public static final long UNKNOWN_TIME_S = 100000;

    // CLINIC DAY PATTERN
    public static Pattern getClinicDayPattern(Context context)
    {
        // The green LED task is added unconditionally, so a day pattern holds one task even when
        // nothing is selected.
        Pattern pattern = new Pattern();

        /* pled = 1 */
        Task pled = new Task();
        pled.type = TaskProtocol.TASK_LED;
        pled.period = 60;
        pled.time_start_s = 1;
        pled.time_end_s = UNKNOWN_TIME_S;

        TaskLedParam param_led = new TaskLedParam();
        param_led.led_rgb = TaskLedParam.RGBLED_COLOR_GREEN;
        pled.setParam(param_led.toBytes());

        pattern.taskList.add(pled);

        /* pz = 2 */
        boolean isSelected = NeuroDeviceModes.getSubModeParameter(context, NeuroDeviceModes.MODE_DAY, NeuroDeviceModes.ID_DOCTOR_SELECT_Z, "selected") > 0;
        // A measurement counts as selected when its stored "selected" value is above zero; its
        // "period" is read by a separate call with no range check here.
        if (isSelected)
        {
            Task pz = new Task();
            pz.type = TaskProtocol.TASK_MEAS;
            pz.period = NeuroDeviceModes.getSubModeParameter(context, NeuroDeviceModes.MODE_DAY, NeuroDeviceModes.ID_DOCTOR_SELECT_Z, "period");
            pz.time_start_s = 1;
            pz.time_end_s = UNKNOWN_TIME_S;

            TaskMeasParam param_z = new TaskMeasParam();
            param_z.parameter = TaskMeasParam.PARAMETER_Z;
            pz.setParam(param_z.toBytes());

            pattern.taskList.add(pz);
        }

        /* pspo = 3 */
        isSelected = NeuroDeviceModes.getSubModeParameter(context, NeuroDeviceModes.MODE_DAY, NeuroDeviceModes.ID_DOCTOR_SELECT_PULSE_SPO, "selected") > 0;
        // A single pulse/SpO2 selection produces two tasks with the same period, pulse first and
        // SpO2 second.
        if (isSelected ) {
            Task pspo = new Task();
            pspo.type = TaskProtocol.TASK_MEAS;
            pspo.period = NeuroDeviceModes.getSubModeParameter(context, NeuroDeviceModes.MODE_DAY, NeuroDeviceModes.ID_DOCTOR_SELECT_PULSE_SPO, "period");
            pspo.time_start_s = 1;
            pspo.time_end_s = UNKNOWN_TIME_S;

            TaskMeasParam param_spo = new TaskMeasParam();
            param_spo.parameter = TaskMeasParam.PARAMETER_PULSE;
            pspo.setParam(param_spo.toBytes());

            pattern.taskList.add(pspo);

            // Reusing the variable is harmless because the first task object is already in the
            // list.
            pspo = new Task();
            pspo.type = TaskProtocol.TASK_MEAS;
            pspo.period = NeuroDeviceModes.getSubModeParameter(context, NeuroDeviceModes.MODE_DAY, NeuroDeviceModes.ID_DOCTOR_SELECT_PULSE_SPO, "period");
            pspo.time_start_s = 1;
            pspo.time_end_s = UNKNOWN_TIME_S;

            param_spo = new TaskMeasParam();
            param_spo.parameter = TaskMeasParam.PARAMETER_SPO;
            pspo.setParam(param_spo.toBytes());

            pattern.taskList.add(pspo);
        }

        /* ptemp = 4 */
        isSelected = NeuroDeviceModes.getSubModeParameter(context, NeuroDeviceModes.MODE_DAY, NeuroDeviceModes.ID_DOCTOR_SELECT_TEMP, "selected") > 0;
        // Temperature follows pulse/SpO2 and precedes movement, which keeps the day order LED, Z,
        // pulse, SpO2, temp, moves.
        if (isSelected) {
            Task ptemp = new Task();
            ptemp.type = TaskProtocol.TASK_MEAS;
            ptemp.period = NeuroDeviceModes.getSubModeParameter(context, NeuroDeviceModes.MODE_DAY, NeuroDeviceModes.ID_DOCTOR_SELECT_TEMP, "period");
            ptemp.time_start_s = 1;
            ptemp.time_end_s = UNKNOWN_TIME_S;

            TaskMeasParam param_temp = new TaskMeasParam();
            param_temp.parameter = TaskMeasParam.PARAMETER_TEMP;
            ptemp.setParam(param_temp.toBytes());

            pattern.taskList.add(ptemp);
        }

        /* pacc = 5 */
        isSelected = NeuroDeviceModes.getSubModeParameter(context, NeuroDeviceModes.MODE_DAY, NeuroDeviceModes.ID_DOCTOR_SELECT_MOV, "selected") > 0;
        if (isSelected) {
            Task pacc = new Task();
            pacc.type = TaskProtocol.TASK_MEAS;
            pacc.period = NeuroDeviceModes.getSubModeParameter(context, NeuroDeviceModes.MODE_DAY, NeuroDeviceModes.ID_DOCTOR_SELECT_MOV, "period");
            pacc.time_start_s = 1;
            pacc.time_end_s = UNKNOWN_TIME_S;

            TaskMeasParam param_acc = new TaskMeasParam();
            param_acc.parameter = TaskMeasParam.PARAMETER_MOVES;
            pacc.setParam(param_acc.toBytes());

            pattern.taskList.add(pacc);
        }

        return pattern;
    }
    // CLINIC DAY PATTERN END

    // CLINIC NIGHT PATTERN
    public static Pattern getClinicNightPattern(Context context)
    {
        // get night time
        Date date_start = NeuroDeviceModes.getTime(context, "23:00", NeuroDeviceModes.SHOW_NIGHT_PERIOD_SAVED);
        // Hour and minute are recovered by formatting the Date with "HH" and "mm" and parsing the
        // text; a start of 23:30 gives start_h 23 and start_min 30.
        String str = new SimpleDateFormat("HH", Locale.getDefault()).format(date_start);
        int start_h = Integer.parseInt(str);
        str = new SimpleDateFormat("mm", Locale.getDefault()).format(date_start);
        int start_min = Integer.parseInt(str);

        Date date_end = NeuroDeviceModes.getTime(context, "08:00", NeuroDeviceModes.SHOW_NIGHT_PERIOD_SAVED2);
        str = new SimpleDateFormat("HH", Locale.getDefault()).format(date_end);
        int end_h = Integer.parseInt(str);
        str = new SimpleDateFormat("mm", Locale.getDefault()).format(date_end);
        int end_min = Integer.parseInt(str);

        Pattern pattern = new Pattern();

        /* pled1 = 1 */
        Task pled = new Task();
        pled.type = TaskProtocol.TASK_LED;
        // The first green LED and the wait task use PERIOD_ONCE, unlike the repeating LED tasks
        // that follow.
        pled.period = TaskProtocol.PERIOD_ONCE;
        pled.time_start_s = 1;
        pled.time_end_s = UNKNOWN_TIME_S;

        TaskLedParam param_led = new TaskLedParam();
        param_led.led_rgb = TaskLedParam.RGBLED_COLOR_GREEN;
        pled.setParam(param_led.toBytes());

        pattern.taskList.add(pled);

        /* pwait = 2 */
        Task pwait = new Task();
        // The wait window may cross midnight, for example 23:00 to 08:00 gives start_h 23 above
        // end_h 8; no ordering check is done here.
        pwait.type = TaskProtocol.TASK_WAIT_TIME;
        pwait.period = TaskProtocol.PERIOD_ONCE;
        pwait.time_start_s = 1;
        pwait.time_end_s = UNKNOWN_TIME_S;

        TaskWaitTimeParam param_w = new TaskWaitTimeParam();
        param_w.start_h = start_h;
        param_w.start_m = start_min;
        param_w.end_h = end_h;
        param_w.end_m = end_min;

        pwait.setParam(param_w.toBytes());

        pattern.taskList.add(pwait);

        /* pled = 3 */
        Task pled2 = new Task();
        pled2.type = TaskProtocol.TASK_LED;
        // 3600 + 1800 = 5400 s, a red LED task every 90 minutes.
        pled2.period = 3600 + 1800;
        pled2.time_start_s = 1;
        pled2.time_end_s = UNKNOWN_TIME_S;

        TaskLedParam param_led2 = new TaskLedParam();
        param_led2.led_rgb = TaskLedParam.RGBLED_COLOR_RED;
        pled2.setParam(param_led2.toBytes());

        pattern.taskList.add(pled2);

        /* pled = 4 */
        pled2 = new Task();
        pled2.type = TaskProtocol.TASK_LED;
        // This second red LED task uses period 1 and sets on_move = 1 with delay_on_ms = 1000,
        // which the first red task leaves unset.
        pled2.period = 1;
        pled2.time_start_s = 1;
        pled2.time_end_s = UNKNOWN_TIME_S;

        // A fresh param object keeps the 90-minute task's bytes unaffected, since those were
        // already serialized by toBytes.
        param_led2 = new TaskLedParam();
        param_led2.led_rgb = TaskLedParam.RGBLED_COLOR_RED;
        param_led2.on_move = 1;
        param_led2.delay_on_ms = 1000;
        pled2.setParam(param_led2.toBytes());

        pattern.taskList.add(pled2);

        /* pacc = 5 */
        boolean isSelected = NeuroDeviceModes.getSubModeParameter(context, NeuroDeviceModes.MODE_NIGHT, NeuroDeviceModes.ID_DOCTOR_SELECT_MOV, "selected") > 0;
        // Night measurement order differs from day: moves, pulse, SpO2, temperature, then Z.
        if (isSelected) {
            Task pacc = new Task();
            pacc.type = TaskProtocol.TASK_MEAS;
            pacc.period = NeuroDeviceModes.getSubModeParameter(context, NeuroDeviceModes.MODE_NIGHT, NeuroDeviceModes.ID_DOCTOR_SELECT_MOV, "period");
            pacc.time_start_s = 1;
            pacc.time_end_s = UNKNOWN_TIME_S;

            TaskMeasParam param_acc = new TaskMeasParam();
            param_acc.parameter = TaskMeasParam.PARAMETER_MOVES;
            pacc.setParam(param_acc.toBytes());

            pattern.taskList.add(pacc);
        }

        /* pspo = 6 */
        isSelected = NeuroDeviceModes.getSubModeParameter(context, NeuroDeviceModes.MODE_NIGHT, NeuroDeviceModes.ID_DOCTOR_SELECT_PULSE_SPO, "selected") > 0;
        if (isSelected ) {
            Task pspo = new Task();
            pspo.type = TaskProtocol.TASK_MEAS;
            pspo.period = NeuroDeviceModes.getSubModeParameter(context, NeuroDeviceModes.MODE_NIGHT, NeuroDeviceModes.ID_DOCTOR_SELECT_PULSE_SPO, "period");
            pspo.time_start_s = 1;
            pspo.time_end_s = UNKNOWN_TIME_S;

            TaskMeasParam param_spo = new TaskMeasParam();
            param_spo.parameter = TaskMeasParam.PARAMETER_PULSE;
            pspo.setParam(param_spo.toBytes());

            pattern.taskList.add(pspo);

            pspo = new Task();
            pspo.type = TaskProtocol.TASK_MEAS;
            pspo.period = NeuroDeviceModes.getSubModeParameter(context, NeuroDeviceModes.MODE_NIGHT, NeuroDeviceModes.ID_DOCTOR_SELECT_PULSE_SPO, "period");
            pspo.time_start_s = 1;
            pspo.time_end_s = UNKNOWN_TIME_S;

            param_spo = new TaskMeasParam();
            param_spo.parameter = TaskMeasParam.PARAMETER_SPO;
            pspo.setParam(param_spo.toBytes());

            pattern.taskList.add(pspo);
        }

        /* ptemp = 7 */
        isSelected = NeuroDeviceModes.getSubModeParameter(context, NeuroDeviceModes.MODE_NIGHT, NeuroDeviceModes.ID_DOCTOR_SELECT_TEMP, "selected") > 0;
        if (isSelected) {
            Task ptemp = new Task();
            ptemp.type = TaskProtocol.TASK_MEAS;
            ptemp.period = NeuroDeviceModes.getSubModeParameter(context, NeuroDeviceModes.MODE_NIGHT, NeuroDeviceModes.ID_DOCTOR_SELECT_TEMP, "period");
            ptemp.time_start_s = 1;
            ptemp.time_end_s = UNKNOWN_TIME_S;

            TaskMeasParam param_temp = new TaskMeasParam();
            param_temp.parameter = TaskMeasParam.PARAMETER_TEMP;
            ptemp.setParam(param_temp.toBytes());

            pattern.taskList.add(ptemp);
        }

        /* pz = 8 */
        isSelected = NeuroDeviceModes.getSubModeParameter(context, NeuroDeviceModes.MODE_NIGHT, NeuroDeviceModes.ID_DOCTOR_SELECT_Z, "selected") > 0;
        if (isSelected)
        {
            Task pz = new Task();
            pz.type = TaskProtocol.TASK_MEAS;
            pz.period = NeuroDeviceModes.getSubModeParameter(context, NeuroDeviceModes.MODE_NIGHT, NeuroDeviceModes.ID_DOCTOR_SELECT_Z, "period");
            pz.time_start_s = 1;
            pz.time_end_s = UNKNOWN_TIME_S;

            TaskMeasParam param_z = new TaskMeasParam();
            param_z.parameter = TaskMeasParam.PARAMETER_Z;
            pz.setParam(param_z.toBytes());

            pattern.taskList.add(pz);
        }

        // A night pattern always holds at least the four fixed LED and wait tasks.
        return pattern;
    }
    // CLINIC NIGHT PATTERN END

    public static Pattern getStandartPattern()
    {
        // Uses no stored settings and always yields six tasks: LED, Z, pulse, SpO2, temperature
        // and moves, each measurement every 300 s.
        Pattern pattern = new Pattern();

        /* pled = 1 */
        Task pled = new Task();
        pled.type = TaskProtocol.TASK_LED;
        pled.period = 30;
        pled.time_start_s = 1;
        // Only this LED task ends at 10000 s instead of UNKNOWN_TIME_S.
        pled.time_end_s = 10000;

        TaskLedParam param_led = new TaskLedParam();
        param_led.led_rgb = TaskLedParam.RGBLED_COLOR_GREEN;
        pled.setParam(param_led.toBytes());

        pattern.taskList.add(pled);

        /* pz = 2 */
        Task pz = new Task();
        pz.type = TaskProtocol.TASK_MEAS;
        pz.period = 300;
        pz.time_start_s = 1;
        pz.time_end_s = UNKNOWN_TIME_S;

        TaskMeasParam param_z = new TaskMeasParam();
        param_z.parameter = TaskMeasParam.PARAMETER_Z;
        pz.setParam(param_z.toBytes());

        pattern.taskList.add(pz);

        /* pspo = 3 */
        Task pspo = new Task();
        pspo.type = TaskProtocol.TASK_MEAS;
        pspo.period = 300;
        pspo.time_start_s = 1;
        pspo.time_end_s = UNKNOWN_TIME_S;

        TaskMeasParam param_spo = new TaskMeasParam();
        param_spo.parameter = TaskMeasParam.PARAMETER_PULSE;
        pspo.setParam(param_spo.toBytes());

        pattern.taskList.add(pspo);

        pspo = new Task();
        pspo.type = TaskProtocol.TASK_MEAS;
        pspo.period = 300;
        pspo.time_start_s = 1;
        pspo.time_end_s = UNKNOWN_TIME_S;

        param_spo = new TaskMeasParam();
        param_spo.parameter = TaskMeasParam.PARAMETER_SPO;
        pspo.setParam(param_spo.toBytes());

        pattern.taskList.add(pspo);

        /* ptemp = 4 */
        Task ptemp = new Task();
        ptemp.type = TaskProtocol.TASK_MEAS;
        ptemp.period = 300;
        ptemp.time_start_s = 1;
        ptemp.time_end_s = UNKNOWN_TIME_S;

        TaskMeasParam param_temp = new TaskMeasParam();
        param_temp.parameter = TaskMeasParam.PARAMETER_TEMP;
        ptemp.setParam(param_temp.toBytes());

        pattern.taskList.add(ptemp);

        /* pacc = 5 */
        Task pacc = new Task();
        pacc.type = TaskProtocol.TASK_MEAS;
        pacc.period = 300;
        pacc.time_start_s = 1;
        pacc.time_end_s = UNKNOWN_TIME_S;

        TaskMeasParam param_acc = new TaskMeasParam();
        param_acc.parameter = TaskMeasParam.PARAMETER_MOVES;
        pacc.setParam(param_acc.toBytes());

        pattern.taskList.add(pacc);

        return pattern;
    }

    public static Pattern getSelectedPattern()
    {
        // Uses a 3 s green LED, then adds measurement tasks from the static
        // PrivateProtocol.selectedSettings flags. Their periods come from
        // PrivateProtocol.settings, so both must be set before this is called.
        Pattern pattern = new Pattern();

        /* pled = 1 */
        Task pled = new Task();
        pled.type = TaskProtocol.TASK_LED;
        pled.period = 3;
        pled.time_start_s = 1;
        pled.time_end_s = UNKNOWN_TIME_S;

        TaskLedParam param_led = new TaskLedParam();
        param_led.led_rgb = TaskLedParam.RGBLED_COLOR_GREEN;
        pled.setParam(param_led.toBytes());

        pattern.taskList.add(pled);

        /* pz = 2 */
        if (PrivateProtocol.selectedSettings.needZ)
        {
            Task pz = new Task();
            pz.type = TaskProtocol.TASK_MEAS;
            pz.period = PrivateProtocol.settings.z.period_s;
            pz.time_start_s = 1;
            pz.time_end_s = UNKNOWN_TIME_S;

            TaskMeasParam param_z = new TaskMeasParam();
            param_z.parameter = TaskMeasParam.PARAMETER_Z;
            pz.setParam(param_z.toBytes());

            pattern.taskList.add(pz);
        }

        /* pspo = 3 */
        if (PrivateProtocol.selectedSettings.needPulseSpo) {
            Task pspo = new Task();
            pspo.type = TaskProtocol.TASK_MEAS;
            pspo.period = PrivateProtocol.settings.pulse.period_s;
            pspo.time_start_s = 1;
            pspo.time_end_s = UNKNOWN_TIME_S;

            TaskMeasParam param_spo = new TaskMeasParam();
            param_spo.parameter = TaskMeasParam.PARAMETER_PULSE;
            pspo.setParam(param_spo.toBytes());

            pattern.taskList.add(pspo);

            pspo = new Task();
            pspo.type = TaskProtocol.TASK_MEAS;
            // SpO2 takes the pulse period; there is no separate SpO2 period.
            pspo.period = PrivateProtocol.settings.pulse.period_s;
            pspo.time_start_s = 1;
            pspo.time_end_s = UNKNOWN_TIME_S;

            param_spo = new TaskMeasParam();
            param_spo.parameter = TaskMeasParam.PARAMETER_SPO;
            pspo.setParam(param_spo.toBytes());

            pattern.taskList.add(pspo);
        }

        /* ptemp = 4 */
        if (PrivateProtocol.selectedSettings.needTemp) {
            Task ptemp = new Task();
            ptemp.type = TaskProtocol.TASK_MEAS;
            ptemp.period = PrivateProtocol.settings.temp.period_s;
            ptemp.time_start_s = 1;
            ptemp.time_end_s = UNKNOWN_TIME_S;

            TaskMeasParam param_temp = new TaskMeasParam();
            param_temp.parameter = TaskMeasParam.PARAMETER_TEMP;
            ptemp.setParam(param_temp.toBytes());

            pattern.taskList.add(ptemp);
        }

        /* pacc = 5 */
        if (PrivateProtocol.selectedSettings.needAcc) {
            Task pacc = new Task();
            pacc.type = TaskProtocol.TASK_MEAS;
            pacc.period = PrivateProtocol.settings.acc.period_s;
            pacc.time_start_s = 1;
            pacc.time_end_s = UNKNOWN_TIME_S;

            TaskMeasParam param_acc = new TaskMeasParam();
            param_acc.parameter = TaskMeasParam.PARAMETER_MOVES;
            pacc.setParam(param_acc.toBytes());

            pattern.taskList.add(pacc);
        }

        // With every flag false, the pattern holds only the LED task.
        return pattern;
    }
}
