/*
 * Finds nearby Neurotracker and Neyrox devices and reports each one to a NeuroBLEScanResponse
 * listener. Below API 27 it uses the BLE scanner with a ScanCallback; from API 27 up it runs
 * classic discovery and receives ACTION_FOUND broadcasts. Both paths end in onLeScan, which
 * filters by name, builds a NeuroScanDeviceBean and caches the device by MAC. init must come first
 * so the permission checks and receiver registration have a context. Demo mode skips the radio,
 * checkScanningAndRestartIfNeed restarts a scan older than 15 seconds when called, and a failed
 * scan restarts at once.
 */
package com.lanralix.neurosdk.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.lanralix.neurosdk.NBLEClient;
import com.lanralix.neurosdk.NeuroBLEScanResponse;
import com.lanralix.neurosdk.NeuroScanDeviceBean;
import com.lanralix.neurosdk.def.NeuroUtil;
import com.lanralix.neurosdk.neyrox.NeyroxLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class NBLESearch implements NBLESearchInterface {

    private static NBLESearch instance = null;
    private Context context = null;
    private boolean isDemoMode = false;

    public static  NBLESearch getInstance( ) {
        if(instance==null) {
            instance = new  NBLESearch();
        }
        return instance;
    }

    private NBLESearch() {

    }


    public void init(Context context, boolean isDemoMode) {
        this.context = context;
        this.isDemoMode = isDemoMode;
    }



    /**
     * API 27 (O_MR1) splits the two scanning paths: lower versions use BluetoothLeScanner, this
     * level and above use startDiscovery with a broadcast receiver.
     */
    private final static int SDK_BLE_INT = Build.VERSION_CODES.O_MR1;



    /**
     * Static, like scanningTimeStartS, so this state belongs to the class rather than the
     * instance; demo mode sets it without any real scan.
     */
    private static boolean mScanning = false;



    public boolean isScanning() {
        return  mScanning;
    }







    private ScanCallback mLeScanCallback =
            new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    onLeScan(result.getDevice(), result.getRssi(),
                            result.getScanRecord().getBytes());
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    if(results==null) return;
                    for(int i=0;i<results.size();i++)
                    {   try {
                        onLeScan(results.get(i).getDevice(), results.get(i).getRssi(),
                                results.get(i).getScanRecord().getBytes());
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    // A failed scan is retried by a full stop and start, which repeats the adapter
                    // and permission checks.
                    restartBleSearch();
                }
            };

    ;


    /**
     * Parses the MAC as one 48-bit hex number, clears its top bit (bit 47) and returns the decimal
     * text. Example: 80:00:00:00:00:01 is 0x800000000001; bit 47 is set, so 0x800000000000 is
     * subtracted and the result is "1", while 00:00:00:00:01:00 gives "256". If parsing fails the
     * MAC is returned unchanged.
     */
    static public String getDeviceNumFromMac(String sMac)
    {
        String sHex = sMac.replace(":","");
        try
        {
            long num = Long.parseLong(sHex,16);
            num -= (num>>40&0x80)<<40;
            return ""+num;

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return sMac;

    }

    /**
     * Cache entry for a found device; it counts as alive for 60 seconds after creation, and
     * clearDeviceMap drops stale entries when a scan starts.
     */
    private class MyBluetoothDevice
    {
        public BluetoothDevice device;
        public String key;
        public int rssi;
        public double timeCreatedInSec=0;
        public  MyBluetoothDevice(String key,BluetoothDevice device,int rssi)
        {
            this.device = device;
            this.key = key;
            this.rssi = rssi;
            timeCreatedInSec = NeuroUtil.getCurrentTimeSec();
        }
        public boolean isAlive()
        {
            return  (Math.abs(NeuroUtil.getCurrentTimeSec()-timeCreatedInSec)<60);
        }
    }
    /**
     * Keyed by MAC; a repeat sighting replaces the entry and restarts its 60-second life.
     * getBluetoothDevice reads this map to turn a MAC back into a device.
     */
    private HashMap<String,MyBluetoothDevice> deviceMap=new HashMap<>();
    private void clearDeviceMap()
    {
        Iterator<MyBluetoothDevice> it = deviceMap.values().iterator();
        while(it.hasNext())
        {
            MyBluetoothDevice dev = it.next();
            if(dev.isAlive()==false) {
                it.remove();
            }
        }
    }
    public BluetoothDevice getBluetoothDevice(String sMac) {
        try {
            MyBluetoothDevice dev = deviceMap.get(sMac);
            if (dev == null) return null;
            return dev.device;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    public void onLeScan(final BluetoothDevice device, final int rssi,byte[] scanRecord) {
        if (device == null) return;


        String sName = "N/A";
        try {
            sName = device.getName();
            // When the system gives no name and there is no scan record, as on the broadcast path,
            // the name stays "N/A" and the filter below drops the device. With a record, bytes 5
            // to 16 are taken one character each as the name, a record under 9 bytes is ignored,
            // and any exception while reading ends the call without a report.
            if(sName == null) {
                if(scanRecord == null)
                    sName = "N/A";
                else {
                    if (scanRecord.length < 9)
                        return;
                    String sNameBle ="";
                    for(int i=5;i<17;i++) sNameBle+=(char)scanRecord[i];
                    sName = sNameBle;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return;
        }
        String sMAC = device.getAddress();
        if(sMAC == null) return;
        // ignore other BLE devices
        if(sName.toLowerCase().contains("neyrox")==false
            && sName.toLowerCase().contains("e200")==false
            && sName.equals("Neurotracker")==false
        ) return;

        // Only names containing "neyrox" or "e200" in any case, or exactly "Neurotracker", get
        // this far.
        NeuroScanDeviceBean dev = new NeuroScanDeviceBean();
        dev.setDevice(device);
        dev.setDeviceMac(sMAC);
        // A Neurotracker is shown under a number derived from its MAC by getDeviceNumFromMac;
        // other devices use the MAC itself as their number.
        if(sName.equals("Neurotracker")) {
            String num = getDeviceNumFromMac(sMAC);
            sName = "Нейротрекер" + num;
            dev.setDeviceNum(num);
        }
        else {
            dev.setDeviceNum(sMAC);
        }
        dev.setDeviceName(sName);
        dev.setDeviceRssi(rssi);
        deviceMap.put(sMAC,new MyBluetoothDevice(sMAC,device,rssi));
        // Code 0 carries one found device; the same device can be reported on every sighting,
        // since nothing here suppresses repeats.
        if(scanResponse!=null) scanResponse.onScanResponse(0, dev);
    }
    private boolean isReceiverRegistered = false;
    /**
     * The context the receiver was registered with, kept so unregistering uses that same one even
     * if init later replaces the context.
     */
    private Context receiverContext = null;

    /**
     * Needs an adapter that exists and is on, plus coarse and fine location, and from Android 10
     * background location; the first missing item is logged and fails the check.
     */
    private boolean checkBLEEnabled()
    {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            NeyroxLog.log("NeuroBLE: checkBLEEnabled failed, bluetoothAdapter is null");
            return false;
        }

        if(bluetoothAdapter.isEnabled()==false) {
            NeyroxLog.log("NeuroBLE: checkBLEEnabled failed, bluetooth is disabled");
            return false;
        }

        boolean bIsNotAllowed = (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED);
        if(bIsNotAllowed) {
            NeyroxLog.log("NeuroBLE: checkBLEEnabled failed, ACCESS_COARSE_LOCATION is not granted");
            return false;
        }

        bIsNotAllowed = (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED);
        if(bIsNotAllowed) {
            NeyroxLog.log("NeuroBLE: checkBLEEnabled failed, ACCESS_FINE_LOCATION is not granted");
            return false;
        }

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            bIsNotAllowed = (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED);

            if (bIsNotAllowed) {
                NeyroxLog.log("NeuroBLE: checkBLEEnabled failed, ACCESS_BACKGROUND_LOCATION is not granted");
                return false;
            }
        }

        NeyroxLog.log("NeuroBLE: checkBLEEnabled success");

        return true;
    }
    public void scanLeDevice(final boolean enable) {



        // The check runs for stops as well as starts; on failure the scan is marked stopped and
        // the listener gets code 1 with no device.
        if(checkBLEEnabled() == false) {
            NeyroxLog.log("NeuroBLE: scanLeDevice failed, checkBLEEnabled is false");
            mScanning = false;
            if(scanResponse!=null) scanResponse.onScanResponse(1, null);
            return;
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        try {
            if (enable) {
                // A start while already scanning is ignored, so the start time is not reset.
                if(mScanning) {
                    return;
                }
                NeyroxLog.log("NeuroBLE: scanLeDevice ON");
                mScanning = true;

                scanningTimeStartS = NeuroUtil.getCurrentTimeSec();


                // Stale cache entries are dropped at each start, but entries younger than 60
                // seconds carry over into the new scan.
                clearDeviceMap();

                if (Build.VERSION.SDK_INT < SDK_BLE_INT) {
                    ScanSettings.Builder scanSettings = new ScanSettings.Builder();
                    bluetoothAdapter.getBluetoothLeScanner().startScan(null, scanSettings.build(), mLeScanCallback);
                } else {
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                    bluetoothAdapter.startDiscovery();
                    // The receiver is registered once and stays registered across starts until a
                    // stop unregisters it.
                    if (isReceiverRegistered == false) {
                        isReceiverRegistered = true;
                        receiverContext = context;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                        } else {
                            context.registerReceiver(mReceiver, filter);
                        }
                    }
                }
            } else {
                if (mScanning) {
                    NeyroxLog.log("NeuroBLE : scanLeDevice OFF\n");
                    mScanning = false;
                    // Cancelled in its own try so a failure here does not skip stopping the
                    // scanner or unregistering the receiver.
                    try {
                        bluetoothAdapter.cancelDiscovery();
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    if (Build.VERSION.SDK_INT < SDK_BLE_INT) {
                        bluetoothAdapter.getBluetoothLeScanner().stopScan(mLeScanCallback);
                    } else {
                        if (isReceiverRegistered) {
                            isReceiverRegistered = false;
                            receiverContext.unregisterReceiver(mReceiver);
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            NeyroxLog.log("NeuroBLE: scanLeDevice ERROR, exception: " + ex.getMessage());
            ex.printStackTrace();
            // Any failure leaves the state as not scanning so a later start tries again; a start
            // that fails tells the listener as a failed check does.
            mScanning = false;
            if(enable && scanResponse!=null) scanResponse.onScanResponse(1, null);
        }
    }
    private void restartBleSearch()
    {
        NeyroxLog.log("NeuroBLE: scanLeDevice RESTART");
        scanLeDevice(false);
        scanLeDevice(true);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // EXTRA_RSSI is read with a default of 0, and 0 is kept if reading it throws.
                int rssi = 0;
                try {
                    rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                // No scan record is passed, so a device without a system name is dropped by
                // onLeScan.
                onLeScan(device, rssi, null);
            }
        }
    };




    private void startSearch() {
        // Demo mode reports three fixed devices at once with RSSI 25 and no BluetoothDevice, and
        // marks scanning so isScanning reports true.
        if(isDemoMode) {
            mScanning = true;
            scanningTimeStartS = NeuroUtil.getCurrentTimeSec();
            for(int i=0;i<3;i++) {
                NeuroScanDeviceBean dev = new NeuroScanDeviceBean();
                dev.setDeviceMac("00:00:00:00:00:0" + (i + 1));
                dev.setDeviceName("Нейротрекер" + (i + 1));
                dev.setDeviceNum("" + (i+1));
                dev.setDeviceRssi(25);
                if (scanResponse != null)
                    scanResponse.onScanResponse(0, dev);
            }
             return;
        }

        if(mScanning==false) {
            scanLeDevice(true);
        }
    }

    private void stopSearch() {
        if(isDemoMode) {
            mScanning=false;
            return;
        }
        scanLeDevice(false);
    }


   private NeuroBLEScanResponse scanResponse = null;
    /**
     * Age in seconds after which checkScanningAndRestartIfNeed restarts a scan.
     */
    private final static double SCANNING_TIMEOUT_S = 15;

    @Override
    public void startScanBle(NeuroBLEScanResponse scanResponse,int timeoutSec) {
        // The listener must be set before startSearch, since demo mode reports through it
        // immediately.
        this.scanResponse = scanResponse;
        startSearch();
    }

    @Override
    public void stopScanBle() {
        stopSearch();
        // Cleared after stopping so results that arrive later are not delivered.
        scanResponse = null;
    }

    /**
     * Stop then start; the start resets scanningTimeStartS.
     */
    public void reScanBle() { stopSearch(); startSearch(); }








    private static double scanningTimeStartS = 0.0;

    /**
     * Restarts only while a scan is running, NBLEClient has no selected device and the caller
     * allows search. Example: a scan begun at 100 s and checked at 116 s is 16 s old, over the 15
     * s limit, so it is restarted and its start time becomes the current time.
     */
    public void checkScanningAndRestartIfNeed(boolean isSearchEnabled) {
        if(mScanning
            && (NBLEClient.getInstance().isDeviceSelected()==false)
            && isSearchEnabled) {
            double now = NeuroUtil.getCurrentTimeSec();
            if(Math.abs(now-scanningTimeStartS)>SCANNING_TIMEOUT_S) {
                reScanBle();
            }
        }
    }


}
