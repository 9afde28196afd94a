/*
 * Holds five strings describing a firmware image (file, device, version, git, date), filled by
 * setters, by the five-argument constructor, or from JSON by key. isValid is false whenever any of
 * the five is null or empty.
 */
package com.lanralix.neurosdk.ota;

import org.json.JSONObject;

public class FwareVersion {
    public final static String KEY_FILE    = "file";
    public final static String KEY_DEVICE  = "device";
    public final static String KEY_VERSION = "version";
    public final static String KEY_GIT     = "git";
    public final static String KEY_DATE    = "date";
    public final static String KEY_DESC    = "desc";

    private String file    = "";
    private String device  = "";
    private String version = "";
    private String git     = "";
    private String date    = "";

    public FwareVersion() {}
    public void setFile(String file) {this.file = file; }
    public void setDevice(String device) {this.device = device; }
    public void setVersion(String version) {this.version = version; }
    public void setGit(String git) {this.git = git; }
    public void setDate(String date) {this.date = date; }

    public boolean isValid() {
        if (file == null || device == null || version == null || git == null || date == null)
            return false;
        if (file.isEmpty() || device.isEmpty() || version.isEmpty() || git.isEmpty() || date.isEmpty())
            return false;
        return true;
    }

    /**
     * Stores arguments as given, so null is possible and isValid then returns false.
     */
    public FwareVersion(String file, String device, String version, String git, String date) {
        this.file    = file;
        this.device  = device;
        this.version = version;
        this.git     = git;
        this.date    = date;
    }

    public FwareVersion(JSONObject obj) {
        try {
            // A missing key makes getString throw, so fields read before the failure keep their
            // JSON values and the rest stay empty; the error is only printed.
            this.file    = obj.getString(KEY_FILE);
            this.device  = obj.getString(KEY_DEVICE);
            this.version = obj.getString(KEY_VERSION);
            this.git     = obj.getString(KEY_GIT);
            this.date    = obj.getString(KEY_DATE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public FwareVersion(String strJSON) {
        try {
            // Like the JSONObject constructor, but malformed text also lands in the catch, and
            // failures are dropped without any output.
            JSONObject jsonObject = new JSONObject(strJSON);
            this.file    = jsonObject.getString(KEY_FILE);
            this.device  = jsonObject.getString(KEY_DEVICE);
            this.version = jsonObject.getString(KEY_VERSION);
            this.git     = jsonObject.getString(KEY_GIT);
            this.date    = jsonObject.getString(KEY_DATE);
        } catch (Exception e) {
        }
    }

    public String getFile() {return this.file; }
    public String getDevice() {return this.device; }
    public String getVersion() {return this.version; }
    public String getGit() {return this.git; }
    public String getDate() {return this.date; }
}
