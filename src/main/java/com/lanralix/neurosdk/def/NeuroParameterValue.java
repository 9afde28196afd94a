/*
 * Holds one timestamped reading for a numeric parameter code and turns it into display text. The
 * static code constants feed getParamName, which gives short names to some codes and a generic
 * "Param"+code name to the rest. For the BPM code, two integers are packed into one double by
 * getBPMValue and split again by getBPMSys and getBPMDia, so getValue prints "sys/dia"; every
 * other code prints with two decimals. getObjectParameterValue builds a separate string-keyed map
 * form of a code/value pair.
 */
package com.lanralix.neurosdk.def;

import java.util.HashMap;

public class NeuroParameterValue {
    public int parameter;
    public long timeMs;
    public double value;

    public NeuroParameterValue(int aParameter, long aTimeMs, double aValue){
        parameter = aParameter;
        timeMs = aTimeMs;
        value = aValue;
    }

    public static final String KEY_PARAMETER = "parameter";
    public static final String KEY_VALUE = "value";

    /**
     * Both map entries are Doubles, so the code comes back widened, e.g. 6 becomes 6.0, and the
     * caller must cast the returned Object to a map.
     */
    public static Object getObjectParameterValue(int aParameter, double aValue) {
        HashMap<String, Double> theMap = new HashMap<>();
        theMap.put(KEY_PARAMETER, (double) aParameter);
        theMap.put(KEY_VALUE, aValue);
        return theMap;
    }

    public static final int PARAMETER_TEMP = 1;
    public static final int PARAMETER_PULSE = 2;
    public static final int PARAMETER_ECG = 3;
    public static final int PARAMETER_SPO = 4;
    public static final int PARAMETER_MOVES = 5;
    public static final int PARAMETER_BPM = 6;
    public static final int PARAMETER_STEPS = 7;
    public static final int PARAMETER_GLU = 8;
    public static final int PARAMETER_BREATH = 9;

    public static final int PARAMETER_ACCX = 10;
    public static final int PARAMETER_ACCY = 11;
    public static final int PARAMETER_ACCZ = 12;

    public static final int PARAMETER_TECH_PPG_IR = 13;
    public static final int PARAMETER_TECH_PPG_RED = 14;
    public static final int PARAMETER_HRV_PPG = 17;
    public static final int PARAMETER_TECH_PPG_GREEN = 18;
    public static final int PARAMETER_HRV_ECG = 19;
    public static final int PARAMETER_Z_NWATT = 20;
    public static final int PARAMETER_KKAL = 21;
    public static final int PARAMETER_NKKAL = 22;
    public static final int PARAMETER_QT = 23;

    /**
     * This is 24, one above the highest defined code 23; codes 15 and 16 have no constant here.
     */
    public static final int PARAMETER_COUNT = 24;

    /**
     * Codes without a case fall to the default, including ECG, the ACC axes and the PPG channels,
     * so 13 gives "Param13" and 3 gives "Param3".
     */
    public static String getParamName(int aParameter){
        switch (aParameter){
            case PARAMETER_TEMP: return "Temp";
            case PARAMETER_PULSE: return "Hb";
            case PARAMETER_SPO: return "Spo";
            case PARAMETER_MOVES: return "Moves";
            case PARAMETER_BPM: return "BPM";
            case PARAMETER_STEPS: return "Steps";
            case PARAMETER_GLU: return "Glu";
            case PARAMETER_BREATH: return "Breath";

            case PARAMETER_HRV_PPG: return "HRV_PPG";
            case PARAMETER_HRV_ECG: return "HRV_ECG";

            case PARAMETER_Z_NWATT: return "nWatt";
            case PARAMETER_KKAL: return "kKal";
            case PARAMETER_NKKAL: return "nKkal";
            case PARAMETER_QT: return "QT";

            default: return "Param"+aParameter;
        }
    }

    public String getParamName(){ return getParamName(parameter); }

    public static final int VALUE_SHIFT_SYS = 16;
    public static final int VALUE_MASK_DIA = 65535;

    // Blood pressure is packed as (systolic << 16) + diastolic
    public static double getBPMValue(int sys, int dia) { return (sys<< VALUE_SHIFT_SYS) + dia; }

    /**
     * The double is truncated to int before the bit operations. For example, 120/80 packs to
     * 120*65536+80 = 7864400, and the shift recovers 120 while the 65535 mask recovers 80. A
     * diastolic value outside 0..65535 spills into the systolic bits, and a systolic value above
     * 32767 sets the int sign bit when packed.
     */
    public static double getBPMSys(double value) { return ((int) value) >> VALUE_SHIFT_SYS; }
    public static double getBPMDia(double value) { return ((int) value) & VALUE_MASK_DIA; }

    /**
     * Only the BPM code is unpacked; any other code, including unnamed ones, is formatted with two
     * decimals, e.g. 36.6 gives "36.60".
     */
    public String getValue(){
        if (parameter == PARAMETER_BPM) {
            return String.format("%.0f/%.0f", getBPMSys(value), getBPMDia(value));
        }else {
            return String.format("%.2f", value);
        }
    }

    /**
     * For example, a BPM reading at 1000 ms gives "BPM: time 1000, value 120/80".
     */
    public String getString(){
        return getParamName()+": time "+timeMs+", value "+getValue();
    }

    public String getShortString(){ return getParamName()+": "+getValue(); }

    public long getTimeMs() { return timeMs; }

}
