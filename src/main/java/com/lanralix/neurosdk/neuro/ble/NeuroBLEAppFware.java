/*
 * Drives a firmware update over BLE as a numbered step machine. Each stepFware call performs the
 * action of the current fwareStep: a slot or OTA write through NeuroBLEDevice, or, in demo mode, a
 * broadcast of the matching completion action instead of the write. Step, error code, file size,
 * upload position and open stream are static, so every instance shares one update in progress. The
 * upload steps stream the image file in chunks of at most 244 bytes. Every failure sets
 * fware_error, calls onError on the listener and broadcasts NBLEService.MESSAGE_ERROR.
 */
package com.lanralix.neurosdk.neuro.ble;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanralix.neurosdk.NBLEClient;
import com.lanralix.neurosdk.ble.NBLEService;
import com.lanralix.neurosdk.neuro.protocol.PrivateProtocol;

import java.io.File;
import java.io.FileInputStream;

public class NeuroBLEAppFware {
    /**
     * Steps run in this numeric order, and stepFware acts on whichever value is current.
     */
    public static final int FWARE_STEP_NONE             = 0;
    public static final int FWARE_STEP_START            = 1;
    public static final int FWARE_STEP_SELECT_SLOT      = 2;
    public static final int FWARE_STEP_START_OTA        = 3;
    public static final int FWARE_STEP_OTA_START_UPLOAD = 4;
    public static final int FWARE_STEP_OTA_UPLOAD       = 5;
    public static final int FWARE_STEP_OTA_UPLOAD_END   = 6;
    public static final int FWARE_STEP_BOOT             = 7;
    public static final int FWARE_STEP_RESTART          = 8;
    public static final int FWARE_STEP_END              = 9;
    public static final int FWARE_STEP_MAX              = FWARE_STEP_END;

    /**
     * Values stored in fware_error; FWARE_RESULT_OK means no failure so far.
     */
    public static final int FWARE_RESULT_OK             = 0;
    public static final int FWARE_RESULT_ERROR          = 1;
    public static final int FWARE_RESULT_UNKNOWN        = 2;
    public static final int FWARE_RESULT_CANCEL         = 3;
    public static final int FWARE_RESULT_ERROR_FILE     = 4;

    public static int       fware_error =0;
    public String           fware_error_string="";// current error

    public void setNeuroBLEApp(NeuroBLEApp neuroBLEApp) {
        this.neuroBLEApp = neuroBLEApp;
    }

    private NeuroBLEApp neuroBLEApp=null;
    public static int fwareStep = FWARE_STEP_NONE;
    private boolean isDemoMode;
    private Context context;
    private NeuroBLEAppStateListener stateListener = null;


    public void setFolderFileFware(String folderFileFware) {
        this.folderFileFware = folderFileFware;
    }

    private String folderFileFware = "";

    /**
     * Must be called before any step that broadcasts, because mySendBroadcast sends through this
     * context.
     */
    public void initContext(Context mContext, boolean isDemoMode) {
        context = mContext;
        this.isDemoMode = isDemoMode;
    }

    public void setListeners(NeuroBLEAppStateListener listener) {
        stateListener = listener;
    }


    /**
     * True from initFware until the END step or resetFware sets the step back to NONE.
     */
    public boolean isFware() {
        return (fwareStep !=FWARE_STEP_NONE);
    }

    public void resetFware() {
        fware_error = FWARE_RESULT_OK;
        fwareStep= FWARE_STEP_NONE;
    }
    public void initFware() {
        fware_error = FWARE_RESULT_OK;
        fwareStep= FWARE_STEP_START;
    }

    private void mySendBroadcast(String s) {
        Intent in = new Intent(s);
        // Setting the package limits delivery of these step broadcasts to receivers in the
        // client's package.
        in.setPackage(NBLEClient.getInstance().packageName);
        context.sendBroadcast(in);
    }

    /**
     * Steps START through RESTART leave fwareStep unchanged, so calling again without advancing it
     * repeats the same step. mRequestLastCmd is set to 30 before OTA control and boot writes and
     * to 31 before data writes. It is cleared to 0 when the write call returns false.
     */
    public void stepFware() {
        android.util.Log.println(android.util.Log.INFO, "FWARE", String.format("stepFware: %d",fwareStep));
        if(fwareStep == FWARE_STEP_START) {
            // START sends nothing to the device; it only broadcasts next_step.
            mySendBroadcast("com.lanralix.neurotracker.ble.next_step");
        } else if(fwareStep == FWARE_STEP_SELECT_SLOT) {
            if(stateListener!=null)   stateListener.onGotCmd(PrivateProtocol.CMD_FWARE);
            // Demo mode skips the device write and broadcasts the action that a real slot write
            // would produce.
            if(isDemoMode) {
                mySendBroadcast("com.lanralix.neurotracker.ble.write_data_slot");
            } else if(!NeuroBLEDevice.getInstance().write_slot_upload(0)) {
                fware_error= FWARE_RESULT_ERROR;
                if(stateListener!=null)   stateListener.onError(2);
                mySendBroadcast(NBLEService.MESSAGE_ERROR);
            }
        } else if(fwareStep == FWARE_STEP_START_OTA) {
            if(stateListener!=null)   stateListener.onGotCmd(PrivateProtocol.CMD_FWARE);
            neuroBLEApp.mRequestLastCmd = 30;
            if(isDemoMode) {
                mySendBroadcast("com.lanralix.neurotracker.ble.write_data_ota");
            } else if(!NeuroBLEDevice.getInstance().write_ota_control(0)) {
                neuroBLEApp.mRequestLastCmd = 0;
                fware_error= FWARE_RESULT_ERROR;
                if(stateListener!=null)   stateListener.onError(2);
                mySendBroadcast(NBLEService.MESSAGE_ERROR);
            }
        } else if(fwareStep == FWARE_STEP_OTA_START_UPLOAD) {
            if(stateListener!=null)   stateListener.onGotCmd(PrivateProtocol.CMD_FWARE);
            // An empty folderFileFware leaves fwareSize at 0 with no error, so the next_step
            // broadcast below skips the upload. A missing or unopenable file has already reported
            // its error, so this step just returns.
            fwareInitFile(folderFileFware);
            if(fware_error!= FWARE_RESULT_OK) return;
            if(fwareSize ==0) {
                mySendBroadcast("com.lanralix.neurotracker.ble.next_step");
                return;
            }
            neuroBLEApp.mRequestLastCmd = 31;
            if(isDemoMode) {
                fwareNextData();
                mySendBroadcast("com.lanralix.neurotracker.ble.write_data_ota");
            } else if(!NeuroBLEDevice.getInstance().write_ota_data(fwareNextData())) {
                neuroBLEApp.mRequestLastCmd = 0;
                fware_error= FWARE_RESULT_ERROR;
                if(stateListener!=null)   stateListener.onError(2);
                mySendBroadcast(NBLEService.MESSAGE_ERROR);
            }
            if(fware_error!= FWARE_RESULT_OK) return;
        } else if(fwareStep == FWARE_STEP_OTA_UPLOAD) {
            if(stateListener!=null)   stateListener.onGotCmd(PrivateProtocol.CMD_FWARE);
            android.util.Log.println(android.util.Log.INFO, "FWARE", String.format("fwareIndex: %d, fwareSize: %d",fwareIndex,fwareSize));
            // Example with a 500-byte file: chunks of 244, 244 and 12 bytes bring fwareIndex to
            // 500. The next call then lands here and broadcasts next_step instead of writing.
            if(fwareIndex >= fwareSize) {
                android.util.Log.println(android.util.Log.INFO, "FWARE", "here!");
                mySendBroadcast("com.lanralix.neurotracker.ble.next_step");
                return;
            }
            neuroBLEApp.mRequestLastCmd = 31;
            if(isDemoMode) {
                fwareNextData();
                mySendBroadcast("com.lanralix.neurotracker.ble.write_data_ota");
            } else if(!NeuroBLEDevice.getInstance().write_ota_data(fwareNextData())) {
                neuroBLEApp.mRequestLastCmd = 0;
                fware_error= FWARE_RESULT_ERROR;
                if(stateListener!=null)   stateListener.onError(2);
                mySendBroadcast(NBLEService.MESSAGE_ERROR);
            }
        } else if(fwareStep == FWARE_STEP_OTA_UPLOAD_END) {
            if(stateListener!=null)   stateListener.onGotCmd(PrivateProtocol.CMD_FWARE);
            // The stream is closed before the closing OTA control write, whether or not that write
            // succeeds.
            fwareCloseFile();
            neuroBLEApp.mRequestLastCmd = 30;
            if(isDemoMode) {
                mySendBroadcast("com.lanralix.neurotracker.ble.write_data_ota");
            } else if(!NeuroBLEDevice.getInstance().write_ota_control(3)) {
                neuroBLEApp.mRequestLastCmd = 0;
                fware_error= FWARE_RESULT_ERROR;
                if(stateListener!=null)   stateListener.onError(2);
                mySendBroadcast(NBLEService.MESSAGE_ERROR);
            }
        } else if(fwareStep == FWARE_STEP_BOOT) {// BOOT
            if(stateListener!=null)   stateListener.onGotCmd(PrivateProtocol.CMD_FWARE);
            neuroBLEApp.mRequestLastCmd = 30;
            if(isDemoMode) {
                mySendBroadcast("com.lanralix.neurotracker.ble.write_data_slot");
            } else if(!NeuroBLEDevice.getInstance().write_slot_boot(0)) {
                neuroBLEApp.mRequestLastCmd = 0;
                fware_error= FWARE_RESULT_ERROR;
                if(stateListener!=null)   stateListener.onError(2);
                mySendBroadcast(NBLEService.MESSAGE_ERROR);
            }
        } else if(fwareStep == FWARE_STEP_RESTART) {// Restart device
            if(stateListener!=null)   stateListener.onGotCmd(PrivateProtocol.CMD_FWARE);
            // A selected device is disconnected; otherwise next_step is broadcast so the sequence
            // can still move on.
            tryToDisconnect();
        }else if(fwareStep == FWARE_STEP_MAX) {
            fware_error = FWARE_RESULT_OK;
            if(stateListener!=null)   stateListener.onGotCmd(PrivateProtocol.CMD_FWARE);
            fwareStep = FWARE_STEP_NONE;
        }else if(fwareStep > FWARE_STEP_MAX) {
                if(stateListener!=null)   stateListener.onGotCmd(PrivateProtocol.CMD_FWARE);
                mySendBroadcast(NBLEService.MESSAGE_ERROR);
        } else {
            fwareStep++;
            stepFware();
        }
    }
    public static long fwareSize  = 0;
    public static long fwareIndex = 0;
    private static FileInputStream fwareStream = null;

    /**
     * Resets size and position first, so values from a previous run never carry into a new upload.
     */
    public void fwareInitFile(String sFile) {
        fwareSize=0;
        fwareIndex=0;
        if(sFile.equals("")) return;
        try {
            File f = new File(sFile);
            if(!f.exists()) {
                fware_error = FWARE_RESULT_ERROR_FILE;
                if(stateListener!=null)   stateListener.onError(2);
                mySendBroadcast(NBLEService.MESSAGE_ERROR);
                return;
            }
            // fwareSize is the file length in bytes and limits how much data fwareNextData hands
            // out.
            fwareSize = f.length();
            fwareStream = new FileInputStream(sFile);
        } catch (Exception ex) {
            ex.printStackTrace();
            fwareStream = null;
            fware_error = FWARE_RESULT_ERROR_FILE;
            if(stateListener!=null)   stateListener.onError(2);
            mySendBroadcast(NBLEService.MESSAGE_ERROR);
        }
    }

    /**
     * Returns null when no stream is open or when the read throws. The upload steps pass the
     * result straight to write_ota_data.
     */
    public byte[] fwareNextData() {
        NeuroBLEDevice.getInstance();
        // maximum payload of one OTA BLE packet
        int cnt = 244;
        // Clamps the chunk to the bytes left, so the int cast only ever sees a value below 244.
        if(cnt >(fwareSize-fwareIndex)) cnt=(int) (fwareSize-fwareIndex);
        // The position moves forward before the read, so the UPLOAD step's end check counts bytes
        // handed out.
        fwareIndex+=cnt;
        if(fwareStream==null) return null;
        byte[] res = new byte[cnt];
        try {
            fwareStream.read(res);
        } catch (Exception ex) {
            ex.printStackTrace();
            fware_error = FWARE_RESULT_ERROR;
            if(stateListener!=null)   stateListener.onError(2);
            mySendBroadcast(NBLEService.MESSAGE_ERROR);
            return null;
        }
        return res;
    }


    public void fwareCloseFile() {
        if(fwareStream==null) return;
        try {
            fwareStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            fware_error  = FWARE_RESULT_ERROR_FILE;
            // A close failure reports code 1, while every other failure in this class reports 2.
            if(stateListener!=null)   stateListener.onError(1);
            mySendBroadcast(NBLEService.MESSAGE_ERROR);
        }
    }




    private void tryToDisconnect() {
        if(NBLEClient.getInstance().isDeviceSelected()) {
            NBLEClient.getInstance().disconnectBle();
        } else {
            mySendBroadcast("com.lanralix.neurotracker.ble.next_step");
        }
    }
}
