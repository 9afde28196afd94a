/*
 * Maps device mode and sub-mode ids to Russian display names, and stores per-sub-mode registration
 * settings in Android SharedPreferences. Default periods in seconds live in a static table that
 * initSubModeParameters fills; until it runs every entry is 0, so any default read earlier comes
 * back as 0. getSubModeParameter and setSubModeParameter use one preferences file per mode and
 * sub-mode pair. getSettings combines those values into an ordered list of
 * NeuroRegistrationSettings for the medical, day or night mode. getTime parses the night-period
 * bounds kept in the shared show-preferences file.
 */
package com.lanralix.neurosdk.modes;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanralix.neurosdk.def.NeuroRegistrationSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Режимы работы устройства
 */
public class NeuroDeviceModes {
    public static final int ID_NONE = 1000;//для режимов, не имеющих подрежимов

    public static final int ID_USER_STANDART = 0;
    public static final int ID_USER_TERAPY = 1;
    public static final int ID_USER_DIRECTION = 2;
    public static final int ID_USER_ANALIZE = 3;
    public static final int ID_USER_DATA = 4;
    public static final int ID_USER_SURVEY = 5;

    public static final int ID_USER_TERAPY_TERAPY = 100;
    public static final int ID_USER_TERAPY_DREAM = 101;
    public static final int ID_USER_TERAPY_RESTORE = 102;
    public static final int ID_USER_TERAPY_RELAX = 103;
    public static final int ID_USER_TERAPY_DREAM_CONTROL = 104;
    public static final int ID_USER_TERAPY_SAMOREG = 105;

    public static final int ID_USER_DIRECTION_TRAIN = 200;
    public static final int ID_USER_DIRECTION_DIET = 201;
    public static final int ID_USER_DIRECTION_MEDIATION = 202;
    public static final int ID_USER_DIRECTION_DREAM = 203;
    public static final int ID_USER_DIRECTION_TERAPY = 204;
    public static final int ID_USER_DIRECTION_PAIN = 205;
    public static final int ID_USER_DIRECTION_YOUNG = 206;

    public static final int ID_TECH_CALIBRATION = 10;
    public static final int ID_TECH_TEST = 11;
    public static final int ID_TECH_MANUAL = 12;
    public static final int ID_TECH_DATA = 13;

    public static final int ID_DOCTOR_CLINIC = 20;
    /**
     * 207 % 10 is 7 and 208 % 10 is 8. Both are at or above MAX_ID, so these sub-modes get no
     * table default and fall back to 600 seconds.
     */
    public static final int ID_DOCTOR_CLINIC_SUB_DAY = 207;
    public static final int ID_DOCTOR_CLINIC_SUB_NIGHT = 208;

    public static final int ID_DOCTOR_SELECT = 21;
    /**
     * The select sub-modes run from 210 to 216, so id % 10 gives 0 to 6. That value is the column
     * of MODE_DEF_VALUES_SEC, which is why these ids must stay consecutive and start at a multiple
     * of ten.
     */
    public static final int ID_DOCTOR_SELECT_TEMP = 210; //температура тела
    public static final int ID_DOCTOR_SELECT_Z = 211;    //эл. активность кожи
    public static final int ID_DOCTOR_SELECT_PULSE_SPO = 212;   //Пульс и сатурация SpO2
    public static final int ID_DOCTOR_SELECT_MOV = 213;    //количество движений
    public static final int ID_DOCTOR_SELECT_BPM = 214;    //число сердечных сокращений
    public static final int ID_DOCTOR_SELECT_GLU = 215;    //гликемия
    public static final int ID_DOCTOR_SELECT_BREATH = 216;    //дыхание
    /**
     * Has the same value, 216, as ID_DOCTOR_SELECT_BREATH.
     */
    public static final int ID_DOCTOR_SELECT_MAX = 216;    //последний параметр выборочного режима

    public static final int ID_DOCTOR_TERAPY = 22;
    public static final int ID_DOCTOR_TERAPY_RESTORE = 220;
    public static final int ID_DOCTOR_TERAPY_REFLEX = 221;

    public static final int ID_DOCTOR_PATTERNS = 23;
    public static final int ID_DOCTOR_PATTERNS_SUB = 231;

    public static final int ID_DOCTOR_DATA = 24;
    public static final int ID_ECG = 25;
    public static final int ID_CURRENT_DATA = 26;      //показ значений датчиков в реальном времени
    public static final int ID_DOCTOR_SPECIAL = 27;   //режим для специальных запросов
    public static final int ID_DOCTOR_SPECIAL_EDA = 270;   //чтение из журнала ЭДА
    public static final int ID_CALIBRATION = 28;
    public static final int ID_BLOOD_PRESSURE = 29;     //измерение давления кровообращения

    public static final int ID_LOAD_DATA = 300;

    public static final int ID_TEST_ITEMS = 400;


    //Основные режимы
    public static final int MODE_MEDICAL = 0;
    /**
     * Also the row index into MODE_DEF_VALUES_SEC and part of each sub-mode's preferences file
     * name. Only 0 to 2 are valid: any other mode makes the table lookup throw
     * ArrayIndexOutOfBoundsException.
     */
    public static final int MODE_DAY = 1;
    public static final int MODE_NIGHT = 2;

    /**
     * The number of table columns, one for each select sub-mode ending in 0 to 6.
     */
    private static final int MAX_ID = 7;

    /**
     * Returns a fixed label chosen by the switch. Ids with no case, such as 214, 215, 216, the
     * ID_TECH_ ids or ID_ECG, reach the default branch. That branch gives the same text as
     * ID_NONE. Several ids share one label, for example 100, 204 and 22.
     */
    public static String getModeName(Context context, int id) {
        switch (id) {
            case ID_NONE:
                return "Выбранный ";
            case ID_USER_STANDART:
                return "Мониторинг стандарт";
            case ID_USER_TERAPY:
                return "Терапия и релаксация";
            case ID_USER_DIRECTION:
                return "Мониторинг по направлениям";
            case ID_CALIBRATION:
                return "Калибровка прибора";
            case ID_BLOOD_PRESSURE:
                return "Измерение давления";

            //Назначения
            case ID_USER_TERAPY_TERAPY:
                return "Лечение";
            case ID_USER_TERAPY_DREAM:
                return "Улучшение сна";
            case ID_USER_TERAPY_RESTORE:
                return "Восстановление";
            case ID_USER_TERAPY_RELAX:
                return "Релаксация";
            case ID_USER_TERAPY_DREAM_CONTROL:
                return "Управление сновидениями";
            case ID_USER_TERAPY_SAMOREG:
                return "Саморегуляция";

            case ID_USER_DIRECTION_PAIN:
                return "Болевой синдром";
            case ID_USER_DIRECTION_TERAPY:
                return "Лечение";
            case ID_USER_DIRECTION_YOUNG:
                return "Омоложение организма";
            case ID_USER_DIRECTION_DIET:
                return "Диета/детокс";
            case ID_USER_DIRECTION_TRAIN:
                return "Тренировка";
            case ID_USER_DIRECTION_MEDIATION:
                return "Медитация";
            case ID_USER_DIRECTION_DREAM:
                return "Сон";

            //Клинический режим
            case ID_DOCTOR_CLINIC:
                return "Клинический режим";
            case ID_DOCTOR_CLINIC_SUB_DAY:
                return "Дневной";
            case ID_DOCTOR_CLINIC_SUB_NIGHT:
                return "Ночной";
            case ID_DOCTOR_SELECT_TEMP:
                return "Температура тела";
            case ID_DOCTOR_SELECT_Z:
                return "Эл. активности кожи";
            case ID_DOCTOR_SELECT_PULSE_SPO:
                return "Пульс и оксигенация";
            case ID_DOCTOR_SELECT_MOV:
                return "Количество движений";

            //Избранные шаблоны
            case ID_DOCTOR_SELECT:
                return "Выборочный режим";
            case ID_DOCTOR_PATTERNS:
                return "Выбранный шаблон";
            case ID_DOCTOR_TERAPY:
                return "Лечение";
            case ID_DOCTOR_TERAPY_RESTORE:
                return "Восстановление";
            case ID_DOCTOR_TERAPY_REFLEX:
                return "Рефлексотерапия";

            case ID_LOAD_DATA:
                return "Загрузка данных";

            case ID_TEST_ITEMS:
                return "Проверка компонентов";

            case ID_DOCTOR_SPECIAL_EDA:
                return "Запись данных от ЭДА";

            default:
                return "Выбранный ";
        }
    }


    /**
     * Rows are indexed by MODE_ constants and columns by id % 10; values are seconds.
     */
    private final static int MODE_DEF_VALUES_SEC[][] = new int[3][MAX_ID];

    /**
     * The file name is this prefix plus mode, "_" and id. For example, mode 2 and id 210 give
     * "submode_2_210".
     */
    public static final String SUBMODE_PARAMS_SAVED = "submode_";
    /**
     * Keys inside each sub-mode file: a selection flag, where a value above 0 means on, and a
     * period in seconds.
     */
    public static final String SUBMODE_SELECTED = "selected";
    public static final String SUBMODE_PERIOD = "period";
    /**
     * Keys in the SHOW_PREFERENCES file that hold the night start and end as "HH:mm" strings.
     */
    public static final String SHOW_NIGHT_PERIOD_SAVED = Defines.packageName + ".shownightperiod";
    public static final String SHOW_NIGHT_PERIOD_SAVED2 = Defines.packageName + ".shownightperiod2";

    /**
     * Writes fixed constants, so repeated calls are harmless. Temperature is 300 s in medical and
     * night modes but 600 s in day mode; every other value is the same in all three modes.
     */
    public static void initSubModeParameters() {
        MODE_DEF_VALUES_SEC[MODE_MEDICAL][ID_DOCTOR_SELECT_TEMP % 10] = 5 * 60;
        MODE_DEF_VALUES_SEC[MODE_MEDICAL][ID_DOCTOR_SELECT_Z % 10] = 3 * 60;
        MODE_DEF_VALUES_SEC[MODE_MEDICAL][ID_DOCTOR_SELECT_PULSE_SPO % 10] = 10 * 60;
        MODE_DEF_VALUES_SEC[MODE_MEDICAL][ID_DOCTOR_SELECT_MOV % 10] = 3 * 60;
        MODE_DEF_VALUES_SEC[MODE_MEDICAL][ID_DOCTOR_SELECT_BPM % 10] = 10 * 60;
        MODE_DEF_VALUES_SEC[MODE_MEDICAL][ID_DOCTOR_SELECT_GLU % 10] = 3 * 60;
        MODE_DEF_VALUES_SEC[MODE_MEDICAL][ID_DOCTOR_SELECT_BREATH % 10] = 3 * 60;

        MODE_DEF_VALUES_SEC[MODE_DAY][ID_DOCTOR_SELECT_TEMP % 10] = 10 * 60;
        MODE_DEF_VALUES_SEC[MODE_DAY][ID_DOCTOR_SELECT_Z % 10] = 3 * 60;
        MODE_DEF_VALUES_SEC[MODE_DAY][ID_DOCTOR_SELECT_PULSE_SPO % 10] = 10 * 60;
        MODE_DEF_VALUES_SEC[MODE_DAY][ID_DOCTOR_SELECT_MOV % 10] = 3 * 60;
        MODE_DEF_VALUES_SEC[MODE_DAY][ID_DOCTOR_SELECT_BPM % 10] = 10 * 60;
        MODE_DEF_VALUES_SEC[MODE_DAY][ID_DOCTOR_SELECT_GLU % 10] = 3 * 60;
        MODE_DEF_VALUES_SEC[MODE_DAY][ID_DOCTOR_SELECT_BREATH % 10] = 3 * 60;

        MODE_DEF_VALUES_SEC[MODE_NIGHT][ID_DOCTOR_SELECT_TEMP % 10] = 5 * 60;
        MODE_DEF_VALUES_SEC[MODE_NIGHT][ID_DOCTOR_SELECT_Z % 10] = 3 * 60;
        MODE_DEF_VALUES_SEC[MODE_NIGHT][ID_DOCTOR_SELECT_PULSE_SPO % 10] = 10 * 60;
        MODE_DEF_VALUES_SEC[MODE_NIGHT][ID_DOCTOR_SELECT_MOV % 10] = 3 * 60;
        MODE_DEF_VALUES_SEC[MODE_NIGHT][ID_DOCTOR_SELECT_BPM % 10] = 10 * 60;
        MODE_DEF_VALUES_SEC[MODE_NIGHT][ID_DOCTOR_SELECT_GLU % 10] = 3 * 60;
        MODE_DEF_VALUES_SEC[MODE_NIGHT][ID_DOCTOR_SELECT_BREATH % 10] = 3 * 60;

    }

    //получить сохраненное значение параметра в поддрежиме
    public static int getSubModeParameter(Context context, int mode, int id, String sKey) {
        // The default is chosen in this order: 1 for the selection key, then the table value when
        // id % 10 is below 7, otherwise 600. Example: mode 1, id 210, key "period" reads
        // table[1][0], which is 600 after init. Mode 0, id 207 skips the table and keeps 600.
        int default_value = 60 * 10;
        // sKey must not be null, because equals is called on it.
        if (sKey.equals(SUBMODE_SELECTED))
            default_value = 1;
        else if (id % 10 < MAX_ID)
            default_value = MODE_DEF_VALUES_SEC[mode][id % 10];

        SharedPreferences sp = context.
                getSharedPreferences(SUBMODE_PARAMS_SAVED + mode + "_" + id, Context.MODE_PRIVATE);

        // A stored value always wins. The default is only returned and is never written back.
        return sp.getInt(sKey, default_value);
    }

    //запомнить значение параметра в поддрежиме
    public static void setSubModeParameter(Context context, int mode, int id, String sKey, int value) {
        // Uses the same file name as getSubModeParameter, so a value written here is what that
        // method later reads for the same mode, id and key.
        SharedPreferences sp = context.
                getSharedPreferences(SUBMODE_PARAMS_SAVED + mode + "_" + id, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(sKey, value);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after sees the new value.
        editor.apply();
    }

    /**
     * Resets only the period key and leaves the selection flag as it is. The value comes from the
     * table, so initSubModeParameters must have run or 0 is stored.
     */
    public static void setSubModeParameterDefault(Context context, int mode, int id) {
        SharedPreferences sp = context.
                getSharedPreferences(SUBMODE_PARAMS_SAVED + mode + "_" + id, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        int default_value = 60 * 10;
        if (id % 10 < MAX_ID)
            default_value = MODE_DEF_VALUES_SEC[mode][id % 10];

        editor.putInt(SUBMODE_PERIOD, default_value);
        editor.apply();
    }


    /**
     * Reads the string stored under saved, falling back to def, and parses it as "HH:mm". Only
     * hours and minutes are parsed, so the resulting Date falls on 1 January 1970 in the default
     * time zone.
     */
    public static Date getTime(Context context, String def, String saved) {
        SharedPreferences sp = context.getSharedPreferences(Defines.SHOW_PREFERENCES, Context.MODE_PRIVATE);
        String str = sp.getString(saved, def);
        Date d;
        try {
            d = new SimpleDateFormat("HH:mm").parse(str);
        } catch(Exception ex) {
            // When the stored string does not parse, the default string is parsed instead.
            try {
                d = new SimpleDateFormat("HH:mm").parse(def);
            } catch(Exception ex2) {
                // Reached only when def cannot be parsed either. Unlike the other branches, this
                // returns the current date and time, not a bare time of day.
                d = new Date();
            }
        }
        return d;
    }

    //получить параметры регистрации по дневному режиму
    public static ArrayList<NeuroRegistrationSettings> getClinicDaySettings(Context context){
        return  getSettings(context, MODE_DAY);
    }

    //получить параметры регистрации по ночному режиму
    public static ArrayList<NeuroRegistrationSettings> getClinicNightSettings(Context context){
        return  getSettings(context, MODE_NIGHT);
    }

    //получить параметры регистрации по медицинскому режиму
    public static ArrayList<NeuroRegistrationSettings> getMedicalSettings(Context context){
        return  getSettings(context, MODE_MEDICAL);
    }

    //получить время начала ночного режима
    public static Date getClinicNightDateStart(Context context){
        return  getTime(context, "23:00", SHOW_NIGHT_PERIOD_SAVED);
    }

    //получить время конца ночного режима
    public static Date getClinicNightDateEnd(Context context){
        return  getTime(context, "08:00", SHOW_NIGHT_PERIOD_SAVED2);
    }

    /**
     * The period is read from the given sub-mode's preferences, or its own default. delta stays 0
     * when the sub-mode is not selected.
     */
    private static NeuroRegistrationSettings getRegistrationSettings(Context context, int mode, int id, int param) {
        // Because the selection flag defaults to 1, a sub-mode counts as shown unless a value of 0
        // or less has been stored.
        boolean show = getSubModeParameter(context, mode, id, NeuroDeviceModes.SUBMODE_SELECTED) > 0;
        long delta = 0;
        if(show)
            delta = getSubModeParameter(context, mode, id, NeuroDeviceModes.SUBMODE_PERIOD);
        return new NeuroRegistrationSettings(param, show, delta);
    }


    /**
     * Always returns seven entries in this fixed order. Pulse and saturation both read sub-mode
     * 212, so they share one selection flag and one period. ID_DOCTOR_SELECT_Z has no entry. The
     * second argument of each call is passed unchanged into NeuroRegistrationSettings.
     */
    private static  ArrayList<NeuroRegistrationSettings> getSettings(Context context, int mode) {
        ArrayList<NeuroRegistrationSettings> settings = new ArrayList<NeuroRegistrationSettings>();
        settings.add(getRegistrationSettings(context, mode, NeuroDeviceModes.ID_DOCTOR_SELECT_PULSE_SPO, 2));//пульс
        settings.add(getRegistrationSettings(context, mode, NeuroDeviceModes.ID_DOCTOR_SELECT_PULSE_SPO, 4));//сатурация
        settings.add(getRegistrationSettings(context, mode, NeuroDeviceModes.ID_DOCTOR_SELECT_TEMP, 1));//температура
        settings.add(getRegistrationSettings(context, mode, NeuroDeviceModes.ID_DOCTOR_SELECT_MOV, 5));//количество движений
        settings.add(getRegistrationSettings(context, mode, NeuroDeviceModes.ID_DOCTOR_SELECT_BREATH, 9));//дыхание
        settings.add(getRegistrationSettings(context, mode, NeuroDeviceModes.ID_DOCTOR_SELECT_BPM, 6));//ЧСС интервалом
        settings.add(getRegistrationSettings(context, mode, NeuroDeviceModes.ID_DOCTOR_SELECT_GLU, 8));//glu
        return settings;
    }
}
