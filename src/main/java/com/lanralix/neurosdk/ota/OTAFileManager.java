/*
 * Manages over-the-air firmware updates. It reads a versions index, then downloads, unpacks and
 * installs a chosen package in two DFU stages through DFUMain, reporting results in broadcast
 * Intents. updateFwareFolder runs on loadTask and fills versionsList from versions.json, which it
 * downloads first for the HTTPS format and reads straight from the folder otherwise.
 * startFwareVersion finds an entry and runs selectFware on loadTaskFware; selectFware checks the
 * package, starts the first stage and polls fwareStep until the flow ends. The DFU callbacks
 * onDfuProgressChanged and onDfuEvent advance or retry stages through startNextDfuProcess, and
 * fwareStep is their shared state, written by every onUpdateFware call. initContext must run
 * first, since it creates dfuMain, stores the context broadcasts need and sets both action names.
 */
package com.lanralix.neurosdk.ota;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.lanralix.neurosdk.NBLEClient;
import com.lanralix.neurosdk.NeuroBLEConnectResponse;
import com.lanralix.neurosdk.NeuroFwareInterface;
import com.lanralix.neurosdk.def.NeuroCode;
import com.lanralix.neurosdk.neyrox.NeyroxClient;
import com.lanralix.neurosdk.neyrox.NeyroxLog;
import com.lanralix.neurosdk.neyrox.NeyroxSettings;
import com.lanralix.neurosdk.ota.dfu.DFUMain;
import com.lanralix.neurosdk.utils.AsyncLoadTask;
import com.lanralix.neurosdk.utils.FileUtils;
import com.realsil.sdk.dfu.utils.DfuAdapter;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

/*
    OTA update. Get firmware folder.
 */

public class OTAFileManager implements NeuroFwareInterface {

    /**
     * Broadcast action for folder-update results. It is not final because initContext replaces it
     * with the host package name plus ".ota.update_folder", so receivers should read it after
     * initContext.
     */
    public static String OTA_UPDATE_FOLDER = "com.lanralix.neurotracker.ota.update_folder";
    /**
     * Broadcast action for firmware-update codes and progress, renamed by initContext under the
     * host package in the same way.
     */
    public static String OTA_UPDATE_FWARE = "com.lanralix.neurotracker.ota.update_fware";
    /**
     * Intent extras: EXTRA_CODE carries a NeuroCode value on both actions, while EXTRA_PERCENT
     * appears only on firmware-update broadcasts.
     */
    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_PERCENT = "percent";

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static OTAFileManager instance = null;

    /**
     * Set by initContext; while it is null, onUpdateFolder and sendFwareCode drop every broadcast.
     */
    private Context appContext;

    /**
     * Created in initContext; checkDfuAllowToStart refuses an update while it is still null.
     */
    private DFUMain dfuMain = null;
    /**
     * True from the start of the app-image stage until the finally block of selectFware clears it
     * when the wait loop ends.
     */
    private boolean isDFUEnabled = false;

    /**
     * folderVersion is the index at the folder root listing every version; fileVersion must exist
     * inside each unpacked package folder.
     */
    public final static String folderVersion = "versions.json";
    public final static String fileVersion = "version.json";
    public final static String KEY_VERSION = "version";
    /**
     * An unpacked file whose name contains "app_" is taken as the application image, and one
     * containing "ui_" as the UI image.
     */
    public final static String PATTERN_FILE = "app";
    public final static String PATTERN_UI = "ui";
    // Connect and read timeout of the downloads, ms: a stalled server ends the download as an error.
    private final static int DOWNLOAD_TIMEOUT = 10000;

    /**
     * Becomes true on the first setFwareFolder call and is never cleared; updateFwareFolder
     * refuses to run without it.
     */
    private boolean isFwareFolderSet = false;
    /**
     * sFwareFolder is the configured source and may gain a trailing slash. sFwareFolderLocal is
     * where files are read: equal to sFwareFolder for local format, or an app-storage folder for
     * HTTPS.
     */
    private String sFwareFolder = "";
    private String sFwareFolderLocal = "";
    /**
     * Per-update paths filled by selectFware: the unpacked package folder and the full paths of
     * the app and UI images.
     */
    private String sFwareFolderVersion = "";
    private String sFwareFileNameApp = "";
    private String sFwareFileNameUi = "";
    /**
     * Compared only with CODE_FWARE_FILE_FORMAT_HTTPS; any other value means a local folder.
     */
    private int fwareFormat = 0;

    /**
     * Cleared and refilled by updateFwareFolder; getFwareVersionList() hands out this same list,
     * so its content changes while a folder update runs.
     */
    private ArrayList<FwareVersion> versionsList = new ArrayList<>();
    private boolean isUpdatingFwareFolder = false;
    /**
     * loadTask runs the folder update; loadTaskDemo plays simulated transfer progress in demo
     * mode.
     */
    AsyncLoadTask loadTask = new AsyncLoadTask();
    AsyncLoadTask loadTaskDemo = new AsyncLoadTask();

    /**
     * Set only after every check in selectFware passes, and reported by getFwareVersion.
     */
    private FwareVersion selectedFwareVersion = null;
    /**
     * loadTaskFware runs selectFware, and its isRunning state blocks a second update.
     * loadFwareVersion is the entry that task picks up.
     */
    private AsyncLoadTask loadTaskFware = new AsyncLoadTask();
    private FwareVersion loadFwareVersion = null;

    /**
     * Stage of the update flow. Every onUpdateFware call stores its code here, startNextDfuProcess
     * chooses the next stage from it, and the wait loop in selectFware ends on RELOAD_DEVICE or
     * ERROR_DFU_ROUTINE.
     */
    private int fwareStep = NeuroCode.CODE_FWARE_INIT;
    /**
     * Scratch Parcel used to rebuild a BluetoothDevice from the saved address and address type.
     */
    private Parcel fwareBluetoothDeviceParcel = null;

    /**
     * Aborts of the current stage. It is reset to zero before the first stage and after each
     * finished stage, so each stage gets one retry.
     */
    private int abortedAttempts = 0;
    /**
     * Last percent broadcast; onDfuProgressChanged uses it to skip repeated values.
     */
    private int lastProgressPercent = 0;

    //
    // Singleton
    //

    public static OTAFileManager getInstance() {
        if (instance == null) {
            instance = new OTAFileManager();
        }
        return instance;
    }

    private OTAFileManager() {
    }

    /**
     * Must be called before any other method. It stores the context used for broadcasts, renames
     * both actions under the host package, initializes the Realtek DFU library and then builds
     * DFUMain.
     */
    public void initContext(Context context) {

        appContext = context;
        OTA_UPDATE_FOLDER = NBLEClient.getInstance().packageName + ".ota.update_folder";
        OTA_UPDATE_FWARE = NBLEClient.getInstance().packageName + ".ota.update_fware";

        DFUMain.Companion.initializeRtkLib(context);
        dfuMain = new DFUMain(context);
    }

    /*
        Check is there are some connected bluetooth LE device has DFU mode enabled.
        Advisable to check before start another OTA mode connection or upload operation.

        @return True if yes (current operation continues) or false - if not (DFU mode is not set).
     */
    public boolean isDfuModeEnabled() {

        return isDFUEnabled;
    }

    /*
        Set OTA update firmware folder.

        @param folder Full path to OTA update firmware folder.
        @param format Firmware format. If 2 - download from HTTPS link, otherwise the folder is used as a local folder.
     */
    @Override
    public void setFwareFolder(String folder, int format) {
        // Changes are ignored while a folder update runs, since its task reads the folder and
        // format. Before any folder is set, the call always applies.
        if (!isUpdatingFwareFolder || !isFwareFolderSet) {
            this.isFwareFolderSet = true;
            this.fwareFormat = format;
            this.sFwareFolder = folder;
        }
    }

    /*
        Get firmware versions list.
        Full list of all devices.

        @return List of all firmware versions.
     */
    public ArrayList<FwareVersion> getFwareVersionList() {
        return versionsList;
    }

    /*
        Get firmware versions list.
        Filter list by device type.

        @param deviceId Device type id. 0 means all devices.
        @return List of firmware versions.
     */
    public ArrayList<FwareVersion> getFwareVersionList(int deviceId) {

        // Returns a new list, comparing device ids as strings: deviceId 7 matches entries whose
        // device is "7", and 0 copies every entry.
        ArrayList<FwareVersion> list = new ArrayList<>();
        String sDev = "" + deviceId;
        for (FwareVersion fware : versionsList) {
            if (fware.getDevice().equals(sDev) || deviceId == 0) {
                list.add(fware);
            }
        }
        return list;
    }

    /*
        Check is fware folder update started.

        @return True if fware folder update started - is it still in progress.
     */
    public boolean isUpdatingFwareFolder() {
        return isUpdatingFwareFolder;
    }

    /*
        Broadcast the result of the firmware folder update: 0 when done, otherwise the error.
     */
    private void onUpdateFolder(int code) {

        // Without initContext there is no context to send with, so the result is lost without
        // notice.
        if (appContext == null) {
            return;
        }
        Intent intent = new Intent(OTA_UPDATE_FOLDER);
        // setPackage limits delivery to receivers in the host package.
        intent.setPackage(NBLEClient.getInstance().packageName);
        intent.putExtra(EXTRA_CODE, code);
        try {
            appContext.sendBroadcast(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

     /*
        Broadcast firmware update progress.
     */
    private void onUpdateFware(int code, int progress) {

        fwareStep = code; // for any case
        lastProgressPercent = progress;
        sendFwareCode(code, progress);
    }

    /*
        Broadcast a code only, leaving the update's state: a refused start answers its caller this way.
     */
    private void sendFwareCode(int code, int progress) {

        if (appContext == null) {
            return;
        }
        Intent intent = new Intent(OTA_UPDATE_FWARE);
        intent.putExtra(EXTRA_CODE, code);
        intent.putExtra(EXTRA_PERCENT, progress);
        intent.setPackage(NBLEClient.getInstance().packageName);
        try {
            appContext.sendBroadcast(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /*
        Request to update firmware folder.
        After download all folder content will be read. Then OTA update folder is ready to use and it can contains remote firmwares.
        Use BroadcastReceiver to listen when this operation will be completed:
        <pre><code>
        BroadcastReceiver receiverOTA = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(OTAFileManager.OTA_UPDATE_FOLDER)) {

                    int code = intent.getIntExtra(OTAFileManager.EXTRA_CODE, -1);
                    if (code == 0) {
                        // Update completed! You can use firmware list.
                    } else {
                        // Error! Show help message to user!
                    }
                }
            }
        };
        </code></pre>
     */
    @Override
    public void updateFwareFolder() {
        // Reports FOLDER_IS_NOT_SET at once, without starting the task.
        if (!isFwareFolderSet) {
            isUpdatingFwareFolder = false;
            onUpdateFolder(NeuroCode.CODE_FWARE_ERROR_FOLDER_IS_NOT_SET);
            return;
        }
        // A second call during a running update is ignored and sends nothing; the running task's
        // result serves both callers.
        if (isUpdatingFwareFolder) {
            return;
        }

        // The list is cleared on the caller's thread before the task starts, so readers see it
        // empty until entries are parsed.
        versionsList.clear();
        isUpdatingFwareFolder = true;

        // The whole update runs in doTask. Each failure broadcasts one error code and returns, and
        // the finally block clears isUpdatingFwareFolder on every path.
        loadTask.setListener(new AsyncLoadTask.Listener() {
            @Override
            public void doTask() {

                try {
                    // Set local folder.

                    if (fwareFormat == NeuroCode.CODE_FWARE_FILE_FORMAT_HTTPS) {
                        // Create temporary folder in application file storage.
                        sFwareFolderLocal = FileUtils.createFwareFolder(appContext, "neyrox_fware");
                        // An empty path from createFwareFolder means no usable local folder, so
                        // the update stops with FOLDER_ACCESS.
                        if (sFwareFolderLocal.equals("")) {
                            onUpdateFolder(NeuroCode.CODE_FWARE_ERROR_FOLDER_ACCESS);
                            return;
                        }
                    } else {
                        sFwareFolderLocal = sFwareFolder;
                    }
                    try {
                        File path = new File(sFwareFolderLocal);
                        if (!path.exists()) {
                            path.mkdir();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        onUpdateFolder(NeuroCode.CODE_FWARE_ERROR_FOLDER_ACCESS);
                        return;
                    }

                    // Download file to local folder.
                    if (fwareFormat == NeuroCode.CODE_FWARE_FILE_FORMAT_HTTPS) {
                        try {
                            // Adds a missing trailing slash so names append cleanly: a source
                            // ending in "fw" becomes "fw/", and the index is fetched from
                            // "fw/versions.json".
                            if (sFwareFolder.charAt(sFwareFolder.length() - 1) != '/') {
                                sFwareFolder = sFwareFolder + "/";
                            }
                            String url = sFwareFolder + folderVersion; // download file "versions.json"

                            File destination = new File(sFwareFolderLocal + "/" + folderVersion);
                            // commons-io writes the URL content to the local file, with
                            // DOWNLOAD_TIMEOUT as both connect and read timeout.
                            org.apache.commons.io.FileUtils.copyURLToFile(new URL(url), destination, DOWNLOAD_TIMEOUT, DOWNLOAD_TIMEOUT);
                        } catch (IOException eIO) {
                            eIO.printStackTrace();
                            onUpdateFolder(NeuroCode.CODE_FWARE_ERROR_FOLDER_ACCESS);
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            onUpdateFolder(NeuroCode.CODE_FWARE_ERROR_SOURCE_ACCESS);
                            return;
                        }
                    }

                    // Read versions file information.

                    String sFileVersion = sFwareFolderLocal + "/" + folderVersion;
                    try {
                        File path = new File(sFwareFolderLocal);
                        if (!path.exists()) {
                            path.mkdir();
                        }
                        if (path.exists()) {
                            File versionsFile = new File(sFileVersion);
                            if (!versionsFile.exists()) {
                                onUpdateFolder(NeuroCode.CODE_FWARE_ERROR_NO_VERSION_FILE);
                                return;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        onUpdateFolder(NeuroCode.CODE_FWARE_ERROR_FOLDER_ACCESS);
                        return;
                    }

                    // Open versions_file.

                    JSONObject objVersion = null;
                    try {
                        objVersion = FileUtils.loadFileToJsonObject(sFileVersion);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        onUpdateFolder(NeuroCode.CODE_FWARE_ERROR_CONTENT);
                        return;
                    }
                    // A read that throws and a read that yields null both report CONTENT.
                    if (objVersion == null) {
                        onUpdateFolder(NeuroCode.CODE_FWARE_ERROR_CONTENT);
                        return;
                    }
                    try {
                        // The index must hold an array under "version". Entries failing isValid
                        // are skipped without notice, and any parse error stops with CONTENT,
                        // leaving the entries already added in versionsList.
                        JSONArray array = objVersion.getJSONArray(KEY_VERSION);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            FwareVersion version = new FwareVersion(obj);
                            if (version.isValid()) {
                                versionsList.add(version);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        onUpdateFolder(NeuroCode.CODE_FWARE_ERROR_CONTENT);
                        return;
                    }

                    // Now should be list of files.
                    onUpdateFolder(NeuroCode.CODE_FWARE_ERROR_NO);

                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    isUpdatingFwareFolder = false;
                }
            }
        });
        loadTask.start();
    }

    /*
        Process OTA update flow. Download file.
        Use only while thread is loading.
     */
    @SuppressLint("DefaultLocale")
    private void selectFware(@NotNull FwareVersion fware) {

        // Clears the previous selection first, so a failed attempt leaves nothing selected; INIT
        // is broadcast with 100.
        selectedFwareVersion = null;
        sFwareFolderVersion = "";
        sFwareFileNameApp = "";
        sFwareFileNameUi = "";
        onUpdateFware(NeuroCode.CODE_FWARE_INIT, 100);

        // Rejects entries whose file name resolves outside the local folder, before anything is
        // downloaded or written.
        if (!isInsideFolder(sFwareFolderLocal, fware.getFile())) {
            onUpdateFware(NeuroCode.CODE_FWARE_ERROR_INCORRECT_VERSION, 0);
            return;
        }

        // Now download file.
        if (fwareFormat == NeuroCode.CODE_FWARE_FILE_FORMAT_HTTPS) {
            try {
                if (sFwareFolder.charAt(sFwareFolder.length() - 1) != '/') {
                    sFwareFolder = sFwareFolder + "/";
                }
                String url = sFwareFolder + fware.getFile(); // file name

                File destination = new File(sFwareFolderLocal + "/" + fware.getFile());

                org.apache.commons.io.FileUtils.copyURLToFile(new URL(url), destination, DOWNLOAD_TIMEOUT, DOWNLOAD_TIMEOUT);
            } catch (IOException exIo) {
                exIo.printStackTrace();
                onUpdateFware(NeuroCode.CODE_FWARE_ERROR_FOLDER_ACCESS, 0);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                onUpdateFware(NeuroCode.CODE_FWARE_ERROR_SOURCE_ACCESS, 0);
                return;
            }
        }

        // File exists?
        try {
            File fwareZip = new File(sFwareFolderLocal + "/" + fware.getFile());
            if (!fwareZip.exists()) {
                onUpdateFware(NeuroCode.CODE_FWARE_ERROR_INCORRECT_VERSION, 0);
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            onUpdateFware(NeuroCode.CODE_FWARE_ERROR_INCORRECT_VERSION, 0);
            return;
        }

        // Unpack zip.
        ArrayList<String> zipList = FileUtils.unpackZip(sFwareFolderLocal + "/", fware.getFile());
        if (zipList == null) {
            onUpdateFware(NeuroCode.CODE_FWARE_ERROR_CONTENT, 0);
            return;
        }
        if (zipList.size() < 2) {
            onUpdateFware(NeuroCode.CODE_FWARE_ERROR_CONTENT, 0);
            return;
        }

        // The package folder is the file name without ".zip": "fw_2_1.zip" gives "fw_2_1/" under
        // the local folder, which must contain version.json.
        String fname = fware.getFile();
        if (fname.contains(".zip")) {
            fname = fname.substring(0, fname.length() - 4);
        }
        sFwareFolderVersion = sFwareFolderLocal + "/" + fname + "/";

        // Select fware file_
        try {

            File fwMain = new File(sFwareFolderVersion);
            if (!fwMain.exists()) {
                onUpdateFware(NeuroCode.CODE_FWARE_ERROR_CONTENT, 0);
                return;
            }

            // Get fware version file.
            File fwFile = new File(sFwareFolderVersion + fileVersion);
            if (!fwFile.exists()) {
                onUpdateFware(NeuroCode.CODE_FWARE_ERROR_CONTENT, 0);
                return;
            }

            // Get firmware file name.
            for (int i = 0; i < zipList.size(); i++) {
                File file = new File(zipList.get(i));
                String fileName = file.getName();
                if (fileName.contains(PATTERN_FILE + "_")) {
                    sFwareFileNameApp = zipList.get(i);
                } else if (fileName.contains(PATTERN_UI + "_")) {
                    sFwareFileNameUi = zipList.get(i);
                }
            }
            if (sFwareFileNameApp.isEmpty() || sFwareFileNameUi.isEmpty()) {
                onUpdateFware(NeuroCode.CODE_FWARE_ERROR_CONTENT, 0);
                return;
            }
            // checkOTAFiles hands each image to DFUMain; then the connected device is checked.
            if (!checkOTAFiles()) {
                onUpdateFware(NeuroCode.CODE_FWARE_ERROR_CONTENT, 0);
                return;
            }
            if (!checkDfuAllowToStart()) {
                onUpdateFware(NeuroCode.CODE_FWARE_ERROR_DFU_ROUTINE, 0);
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            onUpdateFware(NeuroCode.CODE_FWARE_ERROR_CONTENT, 0);
            return;
        }

        // Check battery?
        if (NeyroxSettings.getInstance().isDfuBatteryCheckEnabled()) {
            int batteryThreshold = NeyroxSettings.getInstance().getDfuLowBatteryThreshold();
            int percent = NBLEClient.getInstance().getDeviceInfo().getDeviceBatteryValue();
            if (percent < batteryThreshold) {
                NeyroxLog.log(String.format("Battery level check failed: level is %d %%, threshold is %d %%", percent, batteryThreshold));
                onUpdateFware(NeuroCode.CODE_FWARE_ERROR_LOWER_BATTERY, 0);
                return;
            }
        }

        // Firmware files OK! Start update
        selectedFwareVersion = fware;
        onUpdateFware(NeuroCode.CODE_FWARE_READY_FOR_START, 100);

        // Auto-reconnection is suspended for the update and restored in the finally block, however
        // the loop ends.
        NBLEClient.getInstance().skipAutoConnection(true);
        abortedAttempts = 0;

        // Loop
        try {

            // This call starts only the first stage; later stages start from onDfuProgressChanged
            // and onDfuEvent as they change fwareStep.
            if (!startNextDfuProcess()) {
                onUpdateFware(NeuroCode.CODE_FWARE_ERROR_DFU_ROUTINE, 0);
                return;
            }
            // Polls every 500 ms, and only RELOAD_DEVICE or ERROR_DFU_ROUTINE ends the wait. Until
            // then the task stays busy, so startFwareVersion refuses a new update.
            while (fwareStep != NeuroCode.CODE_FWARE_RELOAD_DEVICE && fwareStep != NeuroCode.CODE_FWARE_ERROR_DFU_ROUTINE) {
                try {
                    // Interruption is swallowed, so it does not cut the wait short.
                    Thread.sleep(500);
                } catch (InterruptedException ignore) {
                } catch (Exception ignore) {
                }
            }
        } finally {
            isDFUEnabled = false;
            NBLEClient.getInstance().skipAutoConnection(false);
        }
    }

    /*
        Check that a file name resolves to a path inside the given folder.
     */
    private static boolean isInsideFolder(String folder, String name) {
        // A missing name never counts as inside.
        if (name == null) {
            return false;
        }
        try {
            // Canonical paths resolve ".." and links. Folder "/data/fw" with "../x.zip" gives
            // "/data/x.zip", which lacks the prefix "/data/fw/" and fails, while "v1.zip" passes.
            // An empty name resolves to the folder itself and also fails.
            String base = new File(folder + "/").getCanonicalPath();
            String target = new File(folder + "/" + name).getCanonicalPath();
            // The added separator stops a sibling such as "/data/fw2" from matching the prefix
            // "/data/fw".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException ex) {
            return false;
        }
    }

    /*
        Get current firmware version information by device.

        @param devId Device type id.
     */
    @Override
    public FwareVersion getFwareVersion(int devId) {
        // devId is ignored. Returns the version chosen by the last selectFware that passed every
        // check; it is null before that and again from the start of each new selectFware.
        return selectedFwareVersion;
    }

    /*
        Update firmware by version string. Can only be used if updateFwareFolder completed with OK result.
        Use BroadcastReceiver to listen all states of current operation:
        <pre><code>
        BroadcastReceiver receiverOTA = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(OTAFileManager.OTA_UPDATE_FWARE)) {
                    int code = intent.getIntExtra(EXTRA_CODE, -1);
                    if (code == 13 || code == 14) {
                        int percent = intent.getIntExtra(EXTRA_PERCENT, -1); // Update progress.
                    } else if (code == 15) {
                        // Update completed.
                    } else {
                        // Something is going wrong! Show help message about the problem.
                    }
                }
            }
        };
        </code></pre>
     */
    public void startFwareVersion(String version, int deviceId) {

        // A null version would throw here; an empty one is refused with INCORRECT_VERSION.
        if (version.equals("")) {
            sendFwareCode(NeuroCode.CODE_FWARE_ERROR_INCORRECT_VERSION, 0);
            return;
        }

        FwareVersion found = null;
        // Needs an exact match of both the device id as a string and the version text, in the list
        // built by updateFwareFolder.
        String sDev = "" + deviceId;
        for (FwareVersion fware : versionsList) {
            if (fware.getDevice().equals(sDev) && fware.getVersion().equals(version)) {
                found = fware;
                break;
            }
        }
        if (found == null) {
            sendFwareCode(NeuroCode.CODE_FWARE_ERROR_INCORRECT_VERSION, 0);
            return;
        }

        // Only one firmware update runs at a time, tracked through loadTaskFware.
        if (loadTaskFware.isRunning()) {
            sendFwareCode(NeuroCode.CODE_FWARE_ERROR_ALREADY_IN_FWARE, 0);
            return;
        }

        // The chosen entry reaches the task through this field.
        loadFwareVersion = found;
        loadTaskFware.setListener(new AsyncLoadTask.Listener() {
            @Override
            public void doTask() {
                selectFware(loadFwareVersion);
            }
        });
        loadTaskFware.start();
    }

    /*
        Currently does nothing.
     */
    private void initFileCheckTask() {
    }

    /*
        Check firmware files and set every path to DFUMain.

        @return False - ERROR.
     */
    private boolean checkOTAFiles() {

        boolean res;

        // Returns false on the first image that setFwareFilePath refuses; on success it also drops
        // any Parcel left from an earlier update.
        NeyroxLog.log("Check fware file: " + sFwareFileNameApp);
        res = dfuMain.setFwareFilePath(sFwareFileNameApp);
        if (!res) {
            return false;
        }
        NeyroxLog.log("Check fware file: " + sFwareFileNameUi);
        res = dfuMain.setFwareFilePath(sFwareFileNameUi);
        if (!res) {
            return false;
        }
        fwareBluetoothDeviceParcel = null;

        return true;
    }

    /*
        Check current Bluetooth device before update. Can be used only with connected device.

        @return False - ERROR.
     */
    private boolean checkDfuAllowToStart() {

        // Checks run in order: the DFU helper, then a selected device. Demo mode needs no
        // Bluetooth device, and otherwise the selected item must carry one.
        if (dfuMain == null) {
            NeyroxLog.log("SDK inner error on startDfuProcess: dfuMain is null");
            return false;
        }
        if (NBLEClient.getInstance().getSelectedDeviceItem() == null) {
            return false;
        }
        if (NBLEClient.getInstance().isDemoMode) {
            return true;
        }
        if (NBLEClient.getInstance().getSelectedDeviceItem().getBleDevice() == null) {
            return false;
        }
        return true;
    }

    /*
        Continue Dfu process.

        @return False - interrupted by error. A few attempts to re-launch possible.
     */
    private boolean startNextDfuProcess() {

        try {
            if (NeuroCode.CODE_FWARE_READY_FOR_START == fwareStep) {
                NeyroxLog.log("Select fware file: " + sFwareFileNameApp);
                // In demo mode no file is given to DFUMain and no Bluetooth work happens.
                if (!NBLEClient.getInstance().isDemoMode) {
                    dfuMain.setFwareFilePath(sFwareFileNameApp);
                }
                onUpdateFware(NeuroCode.CODE_FWARE_UPDATE_APP, 0);
                isDFUEnabled = true;
                if (!NBLEClient.getInstance().isDemoMode) {
                    // The transfer starts only inside the response callback, after the normal BLE
                    // link is dropped; the states value is not checked.
                    NeyroxClient.getInstance().disconnectBleInOTAMode(new NeuroBLEConnectResponse() {
                        @Override
                        public void onConnectResponse(int states) {
                            try {
                                dfuMain.onResume();

                                // The selected device is preferred. When it is missing, a
                                // BluetoothDevice is rebuilt by writing the last connected address
                                // and address type into a Parcel and reading it back from position
                                // 0.
                                BluetoothDevice dev = null;
                                try {
                                    if (NBLEClient.getInstance().getSelectedDeviceItem() != null) {
                                        dev = NBLEClient.getInstance().getSelectedDeviceItem().getBleDevice();
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                try {
                                    fwareBluetoothDeviceParcel = Parcel.obtain();
                                    if (dev == null) {
                                        NeyroxLog.log("ERROR! dev is null! restore from saved to " + NBLEClient.getInstance().getLastConnectedDeviceAddress() + ".");
                                        fwareBluetoothDeviceParcel.writeString(NBLEClient.getInstance().getLastConnectedDeviceAddress());
                                        fwareBluetoothDeviceParcel.writeInt(NBLEClient.getInstance().getLastConnectedDeviceAddressType());
                                        fwareBluetoothDeviceParcel.setDataPosition(0);
                                        dev = BluetoothDevice.CREATOR.createFromParcel(fwareBluetoothDeviceParcel);
                                    } else {
                                        dev.writeToParcel(fwareBluetoothDeviceParcel, 0);
                                    }
                                    fwareBluetoothDeviceParcel.recycle();

                                    dfuMain.selectFwareAndStart(dev);
                                    isDFUEnabled = true;
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    onUpdateFware(NeuroCode.CODE_FWARE_ERROR_DFU_ROUTINE, 0);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                } else {
                    // Fake transfer reporting 0, 20, 40, 60 and 80 percent two seconds apart, then
                    // DONE, through the same callback as a real transfer. The 0 is dropped as a
                    // repeat of the percent just stored.
                    loadTaskDemo.setListener(new AsyncLoadTask.Listener() {
                        @Override
                        public void doTask() {
                            for (int i = 0; i < 100; i = i + 20) {
                                onDfuProgressChanged(DfuAdapter.PROGRESS_TRANSFER, i);
                                try {
                                    Thread.sleep(2000);
                                } catch (Exception ignore) {
                                }
                            }
                            onDfuProgressChanged(DfuAdapter.PROGRESS_DONE, 100);
                        }
                    });
                    loadTaskDemo.start();
                }
                return true;
            } else if (NeuroCode.CODE_FWARE_UPDATE_APP == fwareStep) {
                // In the UI stage the device is always rebuilt from the last connected address,
                // not taken from the selected item.
                onUpdateFware(NeuroCode.CODE_FWARE_UPDATE_UI, 0);
                NeyroxLog.log("Select fware file: " + sFwareFileNameUi);
                if (!NBLEClient.getInstance().isDemoMode) {
                    dfuMain.setFwareFilePath(sFwareFileNameUi);

                    NeyroxLog.log("Try to restore BLE device: ");
                    fwareBluetoothDeviceParcel = Parcel.obtain();
                    fwareBluetoothDeviceParcel.writeString(NBLEClient.getInstance().getLastConnectedDeviceAddress());
                    fwareBluetoothDeviceParcel.writeInt(NBLEClient.getInstance().getLastConnectedDeviceAddressType());
                    fwareBluetoothDeviceParcel.setDataPosition(0);
                    BluetoothDevice dev = BluetoothDevice.CREATOR.createFromParcel(fwareBluetoothDeviceParcel);
                    fwareBluetoothDeviceParcel.recycle();
                    NeyroxLog.log("success");

                    dfuMain.selectFwareAndStart(dev);
                    isDFUEnabled = true;
                } else {
                    isDFUEnabled = true;
                    loadTaskDemo.setListener(new AsyncLoadTask.Listener() {
                        @Override
                        public void doTask() {
                            for (int i = 0; i < 100; i = i + 20) {
                                onDfuProgressChanged(DfuAdapter.PROGRESS_TRANSFER, i);
                                try {
                                    Thread.sleep(2000);
                                } catch (Exception ignore) {
                                }
                            }
                            onDfuProgressChanged(DfuAdapter.PROGRESS_DONE, 100);
                        }
                    });
                    loadTaskDemo.start();
                }
                return true;
            } else {
                // Any other step, such as a finished UI stage, ends the flow with RELOAD_DEVICE,
                // which releases the wait loop in selectFware; in demo mode isDFUEnabled is
                // cleared here too.
                onUpdateFware(NeuroCode.CODE_FWARE_RELOAD_DEVICE, 0);
                fwareBluetoothDeviceParcel = null;
                if (NBLEClient.getInstance().isDemoMode) {
                    isDFUEnabled = false;
                }
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    //
    // DFU callbacks
    //

    public void onDfuConnect(int state) {

    }

    /**
     * Event values other than error and abort are ignored.
     */
    public void onDfuEvent(int event) {

        // An error ends the flow, because ERROR_DFU_ROUTINE releases the wait loop in selectFware.
        if (event == DfuAdapter.EVENT_ERROR) {
            NeyroxLog.log("CODE_FWARE_ERROR_DFU_ROUTINE");
            onUpdateFware(NeuroCode.CODE_FWARE_ERROR_DFU_ROUTINE, 0);
            return;
        }

        if (event == DfuAdapter.EVENT_ABORTED) {
            NeyroxLog.log("STATE_ABORTED");
            // The first abort retries and the second fails. At 1, fwareStep is stepped back by one
            // and startNextDfuProcess picks its branch from the new value; reaching 2 gives
            // ERROR_DFU_ROUTINE.
            abortedAttempts++;
            if (abortedAttempts >= 2) {
                onUpdateFware(NeuroCode.CODE_FWARE_ERROR_DFU_ROUTINE, 0);
            } else {
                NeyroxLog.log("TRY AGAIN, attempt " + abortedAttempts);
                fwareStep--;
                if (!startNextDfuProcess()) {
                    onUpdateFware(NeuroCode.CODE_FWARE_ERROR_DFU_ROUTINE, 0);
                }
            }
            return;
        }
    }

    public void onDfuProgressChanged(int state, int percent) {

        if (state == DfuAdapter.PROGRESS_TRANSFER) {
            // Repeated percents are dropped, and each broadcast carries the current stage code so
            // receivers know which image is moving.
            if (lastProgressPercent != percent) {
                onUpdateFware(fwareStep, percent);
            }
        } else if (state == DfuAdapter.PROGRESS_DONE) {
            // A finished transfer reports 100 under the current stage, resets the abort count so
            // the next stage gets its own retry, and then starts that stage.
            onUpdateFware(fwareStep, 100);
            abortedAttempts = 0;
            if (!startNextDfuProcess()) {
                onUpdateFware(NeuroCode.CODE_FWARE_ERROR_DFU_ROUTINE, 0);
            }
        }
    }
}
