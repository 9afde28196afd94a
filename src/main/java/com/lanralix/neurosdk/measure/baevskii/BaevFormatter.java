/*
 * Builds one row of four labels for one axis value. IN, AMo, Mo and DX are each mapped as val*k +
 * min. IN and AMo are rounded to whole numbers, while Mo and DX keep one decimal. Each label is
 * left-padded with spaces to at least four characters.
 */
package com.lanralix.neurosdk.measure.baevskii;

public class BaevFormatter {
    public double kIN;
    public double kAMo;
    public double kMo;
    public double kDX;
    public double minIN;
    public double maxIN;
    public double minAMo;
    public double maxAMo;
    public double minDX;
    public double maxDX;
    public double minMo;
    public double maxMo;

    public String formatter(double val) {
        // For example, val 0.5, kIN 100 and minIN 50 give round(100) = "100", which is padded to "
        // 100".
        String strIN = String.format("%d", Math.round(val*kIN + minIN) );
        while (strIN.length() < 4)
            strIN = " " + strIN;
        String strAMo = String.format("%d", Math.round(val*kAMo + minAMo) );
        while (strAMo.length() < 4)
            strAMo = " " + strAMo;
        String strMo = String.format("%.1f", val*kMo + minMo );
        while (strMo.length() < 4)
            strMo = " " + strMo;
        String strDX = String.format("%.1f", val*kDX + minDX );
        while (strDX.length() < 4)
            strDX = " " + strDX;
        return strIN + " " + strAMo + " " + strMo + " " + strDX;
    }

}
