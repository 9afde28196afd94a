/*
 * Holds Baevskii index results and a frequency spectrum, filled through two setters and read
 * through public fields. The constructor creates both lists empty, so setSpectrValues can safely
 * clear spectrValues when it receives null.
 */
package com.lanralix.neurosdk.data;

import com.lanralix.neurosdk.measure.MeasDataPoint;
import com.lanralix.neurosdk.measure.baevskii.BaevVals;

import java.util.ArrayList;

public class SdkJsonDataBaevskii {
    public double Mo;
    public boolean isMo;
    public double AMo;
    public boolean isAMo;
    public double DX;
    public boolean isDX;
    public double IN;
    public boolean isIN;

    public ArrayList<BaevVals> baevValues;

    /**
     * Stores the list by reference and sets only the four availability flags. Mo, AMo, DX and IN
     * keep whatever values they already hold.
     */
    public void setBaevskiiValues(ArrayList<BaevVals> vals, boolean isMo, boolean isAMo, boolean isDX, boolean isIN) {
        baevValues = vals;
        this.isMo = isMo;
        this.isAMo = isAMo;
        this.isDX = isDX;
        this.isIN = isIN;
    }

    public double HF;
    public double LF;
    public double VLF;
    public double ULF;
    public String spectrTitle;
    public ArrayList<MeasDataPoint> spectrValues;

    public void setSpectrValues(double HF, double LF, double VLF, double ULF, String sSpectrType, ArrayList<MeasDataPoint> spectr) {
        this.HF = HF;
        this.LF = LF;
        this.VLF = VLF;
        this.ULF = ULF;
        spectrTitle = sSpectrType;
        // Null empties the list held now, which may be a list a caller passed in earlier, because
        // lists are kept without copying.
        if (spectr == null) {
            spectrValues.clear();
        } else {
            spectrValues = spectr;
        }
    }

    public SdkJsonDataBaevskii(){
        this.HF = 0.;
        this.LF = 0.;
        this.VLF = 0.;
        this.ULF = 0.;
        this.spectrTitle = "";
        this.spectrValues = new ArrayList<>();
        this.baevValues = new ArrayList<>();
    }
}
