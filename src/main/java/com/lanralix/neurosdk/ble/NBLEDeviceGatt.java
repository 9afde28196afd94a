/*
 * Turns the services a connected GATT reports into lookup data and passes every characteristic to
 * both device handlers, the Neurotracker one and the Neyrox one, whose isSelfDevice answers back
 * the isDevice methods here. The GATT arrives through setBLEGatt, called from NBLEDeviceAccess,
 * and is handed on to both handlers at once. update needs a GATT and a context set through
 * setContext, and it rebuilds all data from scratch on each call, so it should run after the GATT
 * has discovered its services.
 */
package com.lanralix.neurosdk.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.lanralix.neurosdk.LogApp;
import com.lanralix.neurosdk.neuro.ble.NeuroBLEDevice;
import com.lanralix.neurosdk.neuro.ble.NeurotrackerGattAttributes;
import com.lanralix.neurosdk.neyrox.NeyroxBLEDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Интерфейс к общим функциям работы с BLE.
 * Они не зависят от вариантов BLE устройств.
 *
 */
public class NBLEDeviceGatt {
    private static  NBLEDeviceGatt instance = null;

    public static  NBLEDeviceGatt getInstance( ) {
        if(instance==null) {
            instance = new  NBLEDeviceGatt();
        }
        return instance;
    }



    /**
     * Field initializers run before the constructor body, so both handlers already exist when the
     * constructor calls clearServices.
     */
    private NeuroBLEDevice neuroBLEDevice = NeuroBLEDevice.getInstance();
    private NeyroxBLEDevice neyroxBLEDevice = NeyroxBLEDevice.getInstance();


    private static String sDeviceInfo = "";
    /**
     * Static and set only through setContext; while it is null, update returns without doing
     * anything.
     */
    private static Context context=null;
    private BluetoothGatt bluetoothGatt;
    /**
     * One list per service, in the order getServices returned them, each holding that service's
     * characteristics in order; replaced on each update.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;




    ArrayList<String> deviceServices = new ArrayList<>();
    /**
     * Keyed by service UUID; put overwrites, so after update each service maps only to the UUID of
     * its last characteristic.
     */
    HashMap<String, String> deviceChars = new HashMap<>();

    private void clearHashMaps() {
        deviceChars.clear();
        deviceServices.clear();
    }

    private NBLEDeviceGatt() {
        sDeviceInfo = "";
        mGattCharacteristics = null;
        clearServices();
    }

    private void clearServices() {
        clearHashMaps();
        neuroBLEDevice.clearServices();
        neyroxBLEDevice.clearServices();
    }

    public boolean isDeviceNeurotracker() {
        return neuroBLEDevice.isSelfDevice();
    }

    /**
     * Показать список сервисов
     */
    public void showServicesAndChars() {
        // Logs only the service UUIDs recorded by the last update, two log lines per service;
        // characteristics are not printed.
        for (String serv : deviceServices) {
            LogApp.d("Service:");
            LogApp.d(serv);
        }

    }

    public boolean isDeviceNeyrox() {
        return neyroxBLEDevice.isSelfDevice();
    }

    public void setContext(Context mContext) {
        context=mContext;
    }

    public void setBLEGatt(BluetoothGatt gatt)
    {
        bluetoothGatt = gatt;
        neuroBLEDevice.setBLEGatt(bluetoothGatt);
        neyroxBLEDevice.setBLEGatt(bluetoothGatt);
    }
    public String getDeviceInfo() {
        return sDeviceInfo;
    }

    /**
     * Создать структуру данных по BLE
     */
    public void update() {
        if(bluetoothGatt==null || context==null) return;

        // Clearing first keeps data from an earlier connection or discovery from mixing with the
        // new results, here and in both handlers.
        clearServices();

        List<BluetoothGattService> gattServices = bluetoothGatt.getServices();
        String unknownServiceString = "unknown_service";
        String unknownCharaString = "unknown_characteristic";
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData
                = new ArrayList<>();
        mGattCharacteristics =
                new ArrayList<>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<>();
            // UUIDs are lowercased before being stored and handed on, so every consumer gets one
            // case form.
            String uuidService = gattService.getUuid().toString().toLowerCase();
            currentServiceData.put(
                    LIST_NAME, NeurotrackerGattAttributes.lookup(uuidService, unknownServiceString));
            currentServiceData.put(LIST_UUID, uuidService);
            gattServiceData.add(currentServiceData);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData =
                    new ArrayList<>();
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas =
                    new ArrayList<>();

            deviceServices.add(uuidService);
            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<>();
                String uuid = gattCharacteristic.getUuid().toString().toLowerCase();
                currentCharaData.put(
                        LIST_NAME, NeurotrackerGattAttributes.lookup(uuid, unknownCharaString));
                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicGroupData.add(currentCharaData);
                deviceChars.put(uuidService, uuid);
                // Every characteristic goes to both handlers together with its service, whichever
                // device is connected.
                neuroBLEDevice.updateServiceInfo(uuidService,uuid,gattService,gattCharacteristic);
                neyroxBLEDevice.updateServiceInfo(uuidService,uuid,gattService,gattCharacteristic);



            }
            mGattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    public static final String LIST_UUID = "LIST_UUID";
    public static final String LIST_NAME = "LIST_NAME";
};
