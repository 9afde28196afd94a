/*
 * Holds which features a connected device offers. Four boolean arrays, indexed by parameter number
 * from 0 to PARAMETER_COUNT-1, record per parameter whether it can be measured, measured once,
 * measured on an interval and switched on or off. The indexed setters ignore numbers out of range,
 * and the matching getters return false for them. Scalar flags and an ECG mode cover device-wide
 * features; all start false or no-screen until set.
 */
package com.lanralix.neurosdk;

import com.lanralix.neurosdk.def.NeuroParameterValue;

public class NeuroBLECapabilities {
    /**
     * Field initializers run before this body, so the arrays already exist here. Every parameter
     * starts with interval measurement on and the other three flags off: on a fresh object
     * isHasIntervalMeasurement(0) is true while isHasMeasurement(0) is false.
     */
    public NeuroBLECapabilities() {
        for (int i = 0; i < NeuroParameterValue.PARAMETER_COUNT; i++) {
            hasMeasurement[i] = false;
            hasSingleMeasurement[i] = false;
            hasIntervalMeasurement[i] = true;
            hasEnableMeasurement[i] = false;
        }
    }
    
    private boolean[] hasMeasurement = new boolean[NeuroParameterValue.PARAMETER_COUNT];
    /**
     * Sets the measurement and enable flags together under one bounds check; with param -1 or
     * PARAMETER_COUNT neither flag changes.
     */
    public void setHasMeasurement(int param, boolean hasMeas, boolean hasEnable) {
        if (param < NeuroParameterValue.PARAMETER_COUNT && param >= 0) {
            hasMeasurement[param] = hasMeas;
            hasEnableMeasurement[param] = hasEnable;
        }
    }
    
    /**
     * Changes only the measurement flag and leaves the enable flag as it was.
     */
    public void setHasMeasurement(int param, boolean has) {
        if (param < NeuroParameterValue.PARAMETER_COUNT && param >= 0) {
            hasMeasurement[param] = has;
        }
    }

    public void setHasMeasurement(int param) {
        setHasMeasurement(param, true);
    }

    /**
     * Returns false both for an unsupported parameter and for an index out of range, so callers
     * cannot tell the two apart.
     */
    public boolean isHasMeasurement(int param) {
        if (param < NeuroParameterValue.PARAMETER_COUNT && param >= 0) {
            return hasMeasurement[param];
        }    
        return false;
    }

    /**
     * Whether a one-off measurement can be requested for each parameter; starts false.
     */
    private boolean[] hasSingleMeasurement = new boolean[NeuroParameterValue.PARAMETER_COUNT];
    public void setHasSingleMeasurement(int param, boolean has) {
        if (param < NeuroParameterValue.PARAMETER_COUNT && param >= 0) {
            hasSingleMeasurement[param] = has;
        }
    }

    public void setHasSingleMeasurement(int param) {
        setHasSingleMeasurement(param, true);
    }

    public boolean isHasSingleMeasurement(int param) {
        if (param < NeuroParameterValue.PARAMETER_COUNT && param >= 0) {
            return hasSingleMeasurement[param];
        }
        return false;
    }

    /**
     * The only per-parameter flag that starts true, so it must be cleared explicitly for
     * parameters without interval measurement.
     */
    private boolean[] hasIntervalMeasurement = new boolean[NeuroParameterValue.PARAMETER_COUNT];
    public void setHasIntervalMeasurement(int param, boolean has) {
        if (param < NeuroParameterValue.PARAMETER_COUNT && param >= 0) {
            hasIntervalMeasurement[param] = has;
        }
    }

    /**
     * Interval measurement already defaults to true, so this call changes something only after a
     * false was set.
     */
    public void setHasIntervalMeasurement(int param) {
        setHasIntervalMeasurement(param, true);
    }

    public boolean isHasIntervalMeasurement(int param) {
        if (param < NeuroParameterValue.PARAMETER_COUNT && param >= 0) {
            return hasIntervalMeasurement[param];
        }
        return false;
    }

    /**
     * Whether each parameter's measurement can be switched on or off; the two-flag
     * setHasMeasurement also writes it.
     */
    private boolean[] hasEnableMeasurement = new boolean[NeuroParameterValue.PARAMETER_COUNT];

    public void setHasEnableMeasurement(int param, boolean has) {
        if (param < NeuroParameterValue.PARAMETER_COUNT && param >= 0) {
            hasEnableMeasurement[param] = has;
        }
    }

    public void setHasEnableMeasurement(int param) {
        setHasEnableMeasurement(param, true);
    }

    public boolean isHasEnableMeasurement(int param) {
        if (param < NeuroParameterValue.PARAMETER_COUNT && param >= 0) {
            return hasEnableMeasurement[param];
        }
        return false;
    }

    /**
     * Device-wide flags, all false on a new object until their setters run.
     */
    private boolean hasScreen = false;
    private boolean hasCalibration = false;
    private boolean hasDeviceSettings = false;
    private boolean hasFwareUpdate = false;
    private boolean hasModeTerapy = false;
    private boolean hasModePatterns = false;
    private boolean hasModeDayPatterns = false;
    private boolean hasModeNightPatterns = false;

    /**
     * Calibration flags for glucose and blood pressure, kept apart from hasCalibration; no setter
     * keeps the three in step.
     */
    private boolean hasCalibrationGlu    = false;
    private boolean hasCalibrationBPM    = false;

    private boolean hasSupportRedirectCall = false;
    private boolean hasSupportRedirectSms  = false;
    private boolean hasSupportFwareOTA     = false;
    private boolean hasSupportFwareArtik020= false;
    private boolean hasSupportSelfTest     = false;

    public boolean isHasScreen() {
        return hasScreen;
    }

    public void setHasScreen(boolean hasScreen) {
        this.hasScreen = hasScreen;
    }

    public boolean isHasCalibration() {
        return hasCalibration;
    }

    public void setHasCalibration(boolean hasCalibration) {
        this.hasCalibration = hasCalibration;
    }

    public boolean isHasDeviceSettings() {
        return hasDeviceSettings;
    }

    public void setHasDeviceSettings(boolean hasDeviceSettings) {
        this.hasDeviceSettings = hasDeviceSettings;
    }

    public boolean isHasFwareUpdate() {
        return hasFwareUpdate;
    }

    public void setHasFwareUpdate(boolean hasFwareUpdate) {
        this.hasFwareUpdate = hasFwareUpdate;
    }

    // mode therapy
    public boolean isHasModeTerapy() {
        return hasModeTerapy;
    }
    public void setHasModeTerapy(boolean hasModeTerapy) {
        this.hasModeTerapy = hasModeTerapy;
    }

    // mode patterns
    public boolean isHasModePatterns() {
        return hasModePatterns;
    }
    public void setHasModePatterns(boolean hasModePatterns) {
        this.hasModePatterns = hasModePatterns;
    }

    // mode Day Patterns
    public boolean isHasModeDayPatterns() {
        return hasModeDayPatterns;
    }
    public void setHasModeDayPatterns(boolean hasModeDayPatterns) {
        this.hasModeDayPatterns = hasModeDayPatterns;
    }

    // mode Night Patterns
    public boolean isHasModeNightPatterns() {
        return hasModeNightPatterns;
    }
    public void setHasModeNightPatterns(boolean hasModeNightPatterns) {
        this.hasModeNightPatterns = hasModeNightPatterns;
    }

    // Calibration Glucose
    public boolean isHasCalibrationGlu() {
        return hasCalibrationGlu;
    }
    public void setHasCalibrationGlu(boolean hasCalibrationGlu) {
        this.hasCalibrationGlu = hasCalibrationGlu;
    }

    // Calibration BPM
    public boolean isHasCalibrationBPM() {
        return hasCalibrationBPM;
    }
    public void setHasCalibrationBPM(boolean hasCalibrationBPM) {
        this.hasCalibrationBPM = hasCalibrationBPM;
    }

    // redirect call support
    public boolean isHasSupportRedirectCall() {
        return hasSupportRedirectCall;
    }
    public void setHasSupportRedirectCall(boolean hasSupportRedirectCall) {
        this.hasSupportRedirectCall = hasSupportRedirectCall;
    }

    // redirect SMS support
    public boolean isHasSupportRedirectSms() {
        return hasSupportRedirectSms;
    }
    public void setHasSupportRedirectSms(boolean hasSupportRedirectSms) {
        this.hasSupportRedirectSms = hasSupportRedirectSms;
    }

    // firmware OTA support
    public boolean isHasSupportFwareOTA() {
        return hasSupportFwareOTA;
    }
    public void setHasSupportFwareOTA(boolean hasSupportFwareOTA) {
        this.hasSupportFwareOTA = hasSupportFwareOTA;
    }

    // OTA by ARTIK-020
    public boolean isHasSupportFwareArtik020() {
        return hasSupportFwareArtik020;
    }
    public void setHasSupportFwareArtik020(boolean hasSupportFwareArtik020) {
        this.hasSupportFwareArtik020 = hasSupportFwareArtik020;
    }

    public boolean isHasSupportSelfTest() {
        return hasSupportSelfTest;
    }
    public void setHasSupportSelfTest(boolean hasSupportSelfTest) {
        this.hasSupportSelfTest = hasSupportSelfTest;
    }

    /**
     * Values for ecgMode; setEcgMode stores any int without checking it against these.
     */
    public static final int ECG_DEVICE_NO_SCREEN = 0;
    public static final int ECG_DEVICE_SCREEN    = 1;

    private int ecgMode = ECG_DEVICE_NO_SCREEN;
    /**
     * Whether the device reports ECG status; false until set.
     */
    private boolean hasEcgStatus = false;

    public int getEcgMode() {
        return ecgMode;
    }

    public void setEcgMode(int ecgMode) {
        this.ecgMode = ecgMode;
    }

    public boolean isHasEcgStatus() {
        return hasEcgStatus;
    }

    public void setHasEcgStatus(boolean hasEcgStatus) {
        this.hasEcgStatus = hasEcgStatus;
    }
}
