/*
 * Holds a user profile and a device number as plain strings, each starting empty. The class also
 * offers a copy of the profile fields and a reset, and the three USER_SEX constants are the
 * intended values for sSex.
 */
package com.lanralix.neurosdk.def;

public class NeuroUserSettings {

    public static final String
            USER_SEX_FEMALE = "female";
    public static final String
            USER_SEX_MALE = "male";
    public static final String
            USER_SEX_NONE = "none";

    public String
            sName = "";
    public String
            sId = "";
    public String
            sSex = "";
    public String
            sWeight = "";
    public String
            sHeight = "";
    public String
            sBDate = "";
    public String
            sCountry = "";
    public String
            sMedical = "";

    /**
     * Neither copyFrom nor clear touches sInfo. sDeviceNum is reset by clear but is not copied by
     * copyFrom.
     */
    public String
            sDeviceNum = "";
    public String
            sInfo = ""; // Device special info

    public String getDeviceNum() { return sDeviceNum; }
    public String getName() { return sName; }
    public String getId() { return sId; }
    public String getSex() { return sSex; }
    public String getWeight() { return sWeight; }
    public String getHeight() { return sHeight; }
    public String getBDate() { return sBDate; }
    public String getCountry() { return sCountry; }
    public String getMedical() { return sMedical; }
    public String getInfo() { return sInfo; }

    /**
     * Copies the eight profile fields only, leaving this object's device number and info
     * unchanged; a null source throws NullPointerException.
     */
    public void copyFrom(NeuroUserSettings aSrc){
        sName = aSrc.sName; sId = aSrc.sId; sSex = aSrc.sSex; sWeight = aSrc.sWeight; sHeight = aSrc.sHeight; sBDate = aSrc.sBDate; sCountry = aSrc.sCountry; sMedical = aSrc.sMedical;
    }

    /**
     * Resets the device number and the eight profile fields to empty strings but keeps sInfo.
     */
    public void clear(){
        sDeviceNum = ""; sName = ""; sId = ""; sSex = ""; sWeight = ""; sHeight = ""; sBDate = ""; sCountry = ""; sMedical = "";
    }

}
