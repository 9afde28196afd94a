package com.lanralix.neurosdk.ota;

import com.lanralix.neurosdk.neyrox.NeyroxSettings;

/**
 * This class implements interface for getting/setting firmware settings (DfuSettings).
 */
public class FwareSettings {
    /**
     * Holds no state of its own. Every accessor forwards to the NeyroxSettings singleton, so all
     * instances share the same values.
     */
    private static FwareSettings instance = null;
    public static FwareSettings getInstance() {
        if (instance == null)
            instance = new FwareSettings();
        return instance;
    }

    /**
     * Check battery state, cancelling the update if not enough battery left.
     *
     * @return Whether battery state will be checked.
     */
    public boolean isBatteryCheckEnabled() { return NeyroxSettings.getInstance().isDfuBatteryCheckEnabled(); }
    public void setBatteryCheckEnabled (boolean batteryCheckEnabled) {NeyroxSettings.getInstance().setDfuBatteryCheckEnabled(batteryCheckEnabled);}

    /**
     * Minimum percent of battery to perform update.
     *
     * @return Minimum percent of battery to perform update.
     */
    public int getLowBatteryThreshold() { return NeyroxSettings.getInstance().getDfuLowBatteryThreshold(); }
    /**
     * The value is a battery percent and is stored without a range check.
     */
    public void setLowBatteryThreshold(int lowBatteryThreshold) {NeyroxSettings.getInstance().setDfuLowBatteryThreshold(lowBatteryThreshold);}

    /**
     * Check firmware version corresponds to the file selected for upload.
     *
     * @return Enable version checks.
     */
    public boolean isVersionCheckEnabled() {return NeyroxSettings.getInstance().isDfuVersionCheckEnabled();}
    public void setVersionCheckEnabled(boolean versionCheckEnabled) {NeyroxSettings.getInstance().setDfuVersionCheckEnabled(versionCheckEnabled);}
}
