/*
 * Flags, all false by default, that Settings.toBytes and AccSettings.toBytes read to zero out
 * unselected periods.
 */
package com.lanralix.neurosdk.settings;

public class SelectedSettings {

    public boolean needZ = false;
    public boolean needTemp = false;
    public boolean needAcc = false;
    public boolean needEcg = false;
    public boolean needPulseSpo = false;

}
