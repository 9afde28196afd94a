/*
 * Holds one parameter code with an enabled flag and a period in seconds, all changeable through
 * setters.
 */
package com.lanralix.neurosdk.def;

public class NeuroRegistrationSettings
{
    private int parameter;
    private boolean isEnabled = true;
    /**
     * This default of 60 seconds applies only when the one-argument constructor is used.
     */
    private long periodS = 60;

    public NeuroRegistrationSettings(int aParameter, boolean isEnabled, long periodS) {
        this.parameter = aParameter;
        this.isEnabled = isEnabled;
        this.periodS = periodS;
    }
    /**
     * Leaves isEnabled true and periodS at 60 from the field initialisers.
     */
    public NeuroRegistrationSettings(int parameter) {
        this.parameter = parameter;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public long getPeriodS() {
        return periodS;
    }

    public void setPeriodS(long periodS) {
        this.periodS = periodS;
    }

    public int getParameter() {
        return parameter;
    }

    public void setParameter(int parameter) {
        this.parameter = parameter;
    }

}
