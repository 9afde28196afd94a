/*
 * Drives one GATT connection to the device as a process-wide singleton. Service discovery fills
 * the service and characteristic fields through updateServiceInfo, the write_ and read_ methods
 * queue GATT operations on the stored BluetoothGatt, and the GATT callbacks route each result back
 * through updateReadData, updateWriteData or updateNotifyData. Those methods store the received
 * bytes in shared public fields and return an action string, which the callbacks broadcast as an
 * Intent, or an error broadcast when nothing matched. setBLEGatt must be called and discovery must
 * have filled the fields before any request; otherwise the request methods return false or do
 * nothing.
 */
package com.lanralix.neurosdk.neuro.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;

import com.lanralix.neurosdk.NBLEClient;
import com.lanralix.neurosdk.ble.NBLEDeviceInterface;
import com.lanralix.neurosdk.ble.NBLEGattListener;
import com.lanralix.neurosdk.ble.NBLEService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import static com.lanralix.neurosdk.neuro.ble.NeurotrackerGattAttributes.*;

public class NeuroBLEDevice implements NBLEDeviceInterface, NBLEGattListener {
    private static final String TAG = NeuroBLEDevice.class.getSimpleName();
    /**
     * Public and shared by every caller of the singleton; setBLEGatt replaces it, and
     * clearServices leaves it in place.
     */
    public BluetoothGatt bluetoothGatt;

    /**
     * Manufacturer string from the device-info characteristic; starts empty and is reset to empty
     * when a read or write completes with no bytes.
     */
    private String sDeviceInfo = "";
    // SINGLETON

    private static NeuroBLEDevice instance = null;

    /**
     * Creates the single instance on first call; the callbacks below also reach their state
     * through this method, which returns this same object.
     */
    public static NeuroBLEDevice getInstance() {
        if (instance == null) {
            instance = new NeuroBLEDevice();
        }
        return instance;
    }

    private NeuroBLEDevice() {

    }

    @Override
    public void setBLEGatt(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
    }

    public String getDeviceInfo() {return sDeviceInfo; }
    public void setDeviceInfo(String sDeviceInfo) {
        this.sDeviceInfo = sDeviceInfo;
    }

    // DATA EXCHANGE
    public byte[] privateReadData = null;
    /**
     * Last value pushed by the notify characteristic, replaced on each change event;
     * privateReadData above holds the last read or write value of either the private or the
     * current-time characteristic.
     */
    public byte[] notifyReadData = null;

    // SERVICES AND CHARACTERISTICS
    private BluetoothGattService mServicePrivate = null;
    private BluetoothGattCharacteristic mCharacteristicPrivate = null;

    private BluetoothGattService mServiceOTA = null;
    private BluetoothGattCharacteristic mCharacteristicOTAControl = null;
    private BluetoothGattCharacteristic mCharacteristicOTAData = null;

    private BluetoothGattService mServiceSlotManager = null;
    private BluetoothGattCharacteristic mCharacteristicUploadSlot = null;
    private BluetoothGattCharacteristic mCharacteristicBootSlot = null;

    private BluetoothGattService mServiceCurrentTime = null;
    private BluetoothGattCharacteristic mCharacteristicCurrentTime = null;

    /**
     * Public, unlike the other handles; updateServiceInfo points it at the same service object as
     * mServicePrivate.
     */
    public BluetoothGattService mServiceNotify = null;
    public BluetoothGattCharacteristic mCharacteristicNotify = null;

    private BluetoothGattService mServiceDeviceInfo = null;
    private BluetoothGattCharacteristic mCharacteristicDeviceManufacturer = null;

    // MESSAGES
    public static final int OTA_DATA_SIZE = 244;

    /**
     * Action strings returned by the update methods and used as the action of the Intent broadcast
     * from the GATT callbacks.
     */
    public static final String MESSAGE_READ_DATA_NOTIFY = "com.lanralix.neurotracker.ble.read_data_notify";
    public static final String MESSAGE_READ_DATA_PRIVATE = "com.lanralix.neurotracker.ble.read_data_private";
    public static final String MESSAGE_READ_DATA_CURRENT_TIME = "com.lanralix.neurotracker.ble.read_data_current_time";

    public static final String MESSAGE_WRITE_DATA_PRIVATE = "com.lanralix.neurotracker.ble.write_data_private";
    public static final String MESSAGE_WRITE_DATA_CURRENT_TIME = "com.lanralix.neurotracker.ble.write_data_current_time";

    public static final String MESSAGE_WRITE_DATA_OTA = "com.lanralix.neurotracker.ble.write_data_ota";

    public static final String MESSAGE_WRITE_DATA_SLOT = "com.lanralix.neurotracker.ble.write_data_slot";

    public static final String MESSAGE_NEXT_STEP = "com.lanralix.neurotracker.ble.next_step";

    @Override
    public void clearServices() {
        // Drops every discovered handle, so isSelfDevice turns false and each read or write
        // returns false until discovery refills them; bluetoothGatt, sDeviceInfo and the data
        // arrays keep their values.
        mServicePrivate = null;
        mServiceOTA = null;
        mServiceNotify = null;
        mServiceDeviceInfo = null;
        mServiceCurrentTime = null;

        mCharacteristicPrivate = null;
        mCharacteristicNotify = null;
        mCharacteristicDeviceManufacturer = null;
        mCharacteristicCurrentTime = null;
        mCharacteristicOTAControl = null;
        mCharacteristicOTAData = null;

        mServiceSlotManager = null;
        mCharacteristicBootSlot = null;
        mCharacteristicUploadSlot = null;
    }

    @Override
    public boolean isSelfDevice() {
        // True only when the private, OTA, device-info and current-time services are present along
        // with the private and current-time characteristics; the slot-manager, notify and OTA
        // characteristics are not needed for a match.
        return  mServicePrivate != null && mServiceOTA != null && mServiceDeviceInfo != null &&
                mServiceCurrentTime != null && mCharacteristicPrivate != null && mCharacteristicCurrentTime != null;
    }

    @Override
    public void updateServiceInfo(String uuidService, String uuid, BluetoothGattService gattService, BluetoothGattCharacteristic gattCharacteristic) {
        // Expects one call per discovered characteristic with its service. The service field is
        // set whenever the service UUID matches, even if the characteristic UUID is none of the
        // known ones. Both UUID strings must be non-null, since equals is called on them.
        if (uuidService.equals(SERVICE_DEVICE_INFO)) {
            mServiceDeviceInfo = gattService;
            if (uuid.equals(CHAR_MANUFACTURER_NAME)) {
                mCharacteristicDeviceManufacturer = gattCharacteristic;
            }
        } else if (uuidService.equals(SERVICE_PRIVATE)) {
            mServicePrivate = gattService;
            if (uuid.equals(CHAR_PRIVATE)) {
                mCharacteristicPrivate = gattCharacteristic;
            }
            // The notify characteristic lives in the private service, so one service object backs
            // both mServicePrivate and mServiceNotify.
            mServiceNotify = gattService;
            if (uuid.equals(CHAR_NOTIFY)) {
                mCharacteristicNotify = gattCharacteristic;
            }
        } else if (uuidService.equals(SERVICE_CURRENT_TIME)) {
            mServiceCurrentTime = gattService;
            if (uuid.equals(CHAR_CURRENT_TIME_CURR_TIME)) {
                mCharacteristicCurrentTime = gattCharacteristic;
            }
        } else if (uuidService.equals(SERVICE_OTA_CONTROL)) {
            mServiceOTA = gattService;
            if (uuid.equals(CHAR_OTA_CONTROL)) {
                mCharacteristicOTAControl = gattCharacteristic;
            } else if (uuid.equals(CHAR_OTA_DATA)) {
                mCharacteristicOTAData = gattCharacteristic;
            }
        } else if (uuidService.equals(SERVICE_SLOT_MANAGER)) {
            mServiceSlotManager = gattService;
            if (uuid.equals(CHAR_UPLOAD_SLOT)) {
                mCharacteristicUploadSlot = gattCharacteristic;
            } else if (uuid.equals(CHAR_BOOT_SLOT)) {
                mCharacteristicBootSlot = gattCharacteristic;
            }
        }
    }

    public String getPrivateData() {
        // Empty when nothing was received; otherwise each byte becomes one char by sign extension,
        // so 0x41 gives 'A' while 0xC3 gives U+FFC3 rather than a decoded UTF-8 character. The
        // array may hold the last current-time value instead, since the update methods store that
        // here too.
        if (privateReadData == null) return "";
        String result = "";
        for (int i = 0; i < privateReadData.length; i++) result += (char) privateReadData[i];
        return result;
    }

    public boolean write_private_data(byte[] mass) {

        try {

            // Returns true once the write is handed to bluetoothGatt without checking the boolean
            // writeCharacteristic returns; completion arrives later in onCharacteristicWrite. A
            // null bluetoothGatt throws inside the try and yields false.
            if (mServicePrivate == null) return false;
            if (mCharacteristicPrivate == null) return false;
            if (mass == null) return false;

            mCharacteristicPrivate.setValue(mass);
            bluetoothGatt.writeCharacteristic(mCharacteristicPrivate);

            return true;

        } catch (Exception ex) {
        }

        return false;
    }

    public boolean read_private_data()
    {
        try {

            if (mServicePrivate == null) return false;
            if (mCharacteristicPrivate == null) return false;

            // Only queues the read; the value arrives in onCharacteristicRead, which stores it in
            // privateReadData and broadcasts MESSAGE_READ_DATA_PRIVATE.
            bluetoothGatt.readCharacteristic(mCharacteristicPrivate);

            return true;

        } catch (Exception ex) {
        }

        return false;
    }

    public void getDeviceManufacturerInfo() {
        // Returns nothing: the result lands in sDeviceInfo through onCharacteristicRead and is
        // announced with NBLEService.MESSAGE_DEVICE_INFO.
        if (mCharacteristicDeviceManufacturer == null) return;
        if (bluetoothGatt == null) return;

        bluetoothGatt.readCharacteristic(mCharacteristicDeviceManufacturer);
    }

    public boolean write_current_time() {
        try {

            if (mServiceCurrentTime == null) return false;
            if (mCharacteristicCurrentTime == null) return false;

            // Ten-byte payload: year low byte then high byte, month, day, hours, minutes, seconds,
            // and three trailing zero bytes.
            byte mass[] = new byte[10];

            Date currentDate = new Date();

            // Every field is formatted from the same Date, so all six parts describe one instant;
            // MM yields 1 to 12 and HH 0 to 23 in the default time zone.
            String text = new SimpleDateFormat("yyyy", Locale.getDefault()).format(currentDate);
            int year = Integer.parseInt(text);
            text = new SimpleDateFormat("dd", Locale.getDefault()).format(currentDate);
            int day = Integer.parseInt(text);
            text = new SimpleDateFormat("MM", Locale.getDefault()).format(currentDate);
            int mon = Integer.parseInt(text);
            text = new SimpleDateFormat("HH", Locale.getDefault()).format(currentDate);
            int h = Integer.parseInt(text);
            text = new SimpleDateFormat("mm", Locale.getDefault()).format(currentDate);
            int min = Integer.parseInt(text);
            text = new SimpleDateFormat("ss", Locale.getDefault()).format(currentDate);
            int sec = Integer.parseInt(text);

            // The year is split little-endian: a value of 513 (0x0201) goes out as 0x01 then 0x02.
            mass[0] = (byte)(year & 0xFF);
            mass[1] = (byte)((year >> 8) & 0xFF);
            mass[2] = (byte)(mon & 0xFF);
            mass[3] = (byte)(day & 0xFF);
            mass[4] = (byte)(h & 0xFF);
            mass[5] = (byte)(min & 0xFF);
            mass[6] = (byte)(sec & 0xFF);
            mass[7] = 0;
            mass[8] = 0;
            mass[9] = 0;

            mCharacteristicCurrentTime.setValue(mass);
            // As in write_private_data, true means the write was handed over, not that the stack
            // accepted it.
            bluetoothGatt.writeCharacteristic(mCharacteristicCurrentTime);

            return true;

        } catch (Exception ex) {
        }

        return false;
    }

    public boolean read_current_time()
    {
        try {

            if (mServiceCurrentTime == null) return false;
            if (mCharacteristicCurrentTime == null) return false;

            // The result arrives in onCharacteristicRead and is stored in privateReadData, not in
            // a separate time field.
            bluetoothGatt.readCharacteristic(mCharacteristicCurrentTime);

            return true;

        } catch (Exception ex) {
        }

        return false;
    }

    public boolean write_ota_control(int value) {
        try {

            if (mServiceOTA == null) return false;
            if (mCharacteristicOTAControl == null) return false;

            byte mass[] = new byte[1];
            // Only the low 8 bits are sent, so 0x1FF goes out as 0xFF. Unlike the private and time
            // writes, this returns the result of writeCharacteristic.
            mass[0] = (byte) value;
            mCharacteristicOTAControl.setValue(mass);
            return bluetoothGatt.writeCharacteristic(mCharacteristicOTAControl);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * The array goes out in a single write exactly as given. Splitting a payload into chunks is
     * left to the caller. False also when the stack refuses the write, as while another is pending.
     */
    public boolean write_ota_data(byte[] data) {
        try {

            if (mServiceOTA == null) return false;
            if (mCharacteristicOTAData == null) return false;
            if (data == null) return false;

            mCharacteristicOTAData.setValue(data);
            // Completion is reported through onCharacteristicWrite as MESSAGE_WRITE_DATA_OTA, the
            // same action as a control write, so the two cannot be told apart by action.
            return bluetoothGatt.writeCharacteristic(mCharacteristicOTAData);
        } catch (Exception ex) {
        }

        return false;
    }

    public boolean write_slot_upload(int slot_num) {
        try {

            if (mServiceSlotManager == null) return false;
            if (mCharacteristicUploadSlot == null) return false;

            byte mass[] = new byte[1];

            // The slot number is cut to one byte, so 258 is sent as 2.
            mass[0] = (byte)slot_num;

            mCharacteristicUploadSlot.setValue(mass);
            return bluetoothGatt.writeCharacteristic(mCharacteristicUploadSlot);

        } catch (Exception ex) {
        }

        return false;
    }

    public boolean write_slot_boot(int slot_num) {
        try {

            if (mServiceSlotManager == null) return false;
            if (mCharacteristicBootSlot == null) return false;

            byte mass[] = new byte[1];

            // Same one-byte encoding as write_slot_upload; completion reports
            // MESSAGE_WRITE_DATA_SLOT for both slot characteristics.
            mass[0] = (byte)slot_num;

            mCharacteristicBootSlot.setValue(mass);
            return bluetoothGatt.writeCharacteristic(mCharacteristicBootSlot);

        } catch (Exception ex) {
        }

        return false;
    }

    public String updateReadData(BluetoothGattCharacteristic characteristic) {
        // Matches by equals against the stored handles, so after clearServices nothing matches and
        // the result is null. Manufacturer bytes are decoded with the platform default charset.
        if (characteristic.equals(mCharacteristicDeviceManufacturer)) {
            byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                sDeviceInfo = new String(data);
            }
            else {
                sDeviceInfo = "";
            }
            return NBLEService.MESSAGE_DEVICE_INFO;
        }
        if (characteristic.equals(mCharacteristicPrivate)) {
            privateReadData = characteristic.getValue();
            return MESSAGE_READ_DATA_PRIVATE;
        }
        if (characteristic.equals(mCharacteristicCurrentTime)) {
            // Current-time reads share privateReadData with the private characteristic and
            // overwrite its last value.
            privateReadData = characteristic.getValue();
            return MESSAGE_READ_DATA_CURRENT_TIME;
        }
        // Null makes onCharacteristicRead broadcast the not-supported error.
        return null;
    }

    /**
     * Follows updateReadData for completed writes; the OTA and slot characteristics only yield an
     * action and store nothing.
     */
    public String updateWriteData(BluetoothGattCharacteristic characteristic) {
        if (characteristic.equals(mCharacteristicDeviceManufacturer)) {
            byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                sDeviceInfo = new String(data);
            }
            else {
                sDeviceInfo = "";
            }
            return NBLEService.MESSAGE_DEVICE_INFO;
        }
        if (characteristic.equals(mCharacteristicPrivate)) {
            privateReadData = characteristic.getValue();
            return MESSAGE_WRITE_DATA_PRIVATE;
        }
        if (characteristic.equals(mCharacteristicCurrentTime)) {
            privateReadData = characteristic.getValue();
            return MESSAGE_WRITE_DATA_CURRENT_TIME;
        }
        if (characteristic.equals(mCharacteristicOTAControl)) {
            return MESSAGE_WRITE_DATA_OTA;
        }
        if (characteristic.equals(mCharacteristicOTAData)) {
            return MESSAGE_WRITE_DATA_OTA;
        }
        if (characteristic.equals(mCharacteristicBootSlot)) {
            return MESSAGE_WRITE_DATA_SLOT;
        }
        if (characteristic.equals(mCharacteristicUploadSlot)) {
            return MESSAGE_WRITE_DATA_SLOT;
        }
        return null;
    }

    /**
     * Only the notify characteristic is recognised; any other changed characteristic returns null
     * and leads to the error broadcast in onCharacteristicChanged.
     */
    public String updateNotifyData(BluetoothGattCharacteristic characteristic) {
        if (characteristic.equals(mCharacteristicNotify)){
            notifyReadData = characteristic.getValue();
            return MESSAGE_READ_DATA_NOTIFY;
        }
        return null;
    }

    /**
     * Returns the stored reference directly; it stays null until the first notification.
     */
    public byte[] get_notify_data()
    {
        return notifyReadData;
    }

    public boolean startNotifyService() {
        // Enables notifications locally first, then writes the client-configuration descriptor so
        // the device starts sending. If the descriptor is missing, getDescriptor returns null, the
        // exception is swallowed and false is returned although local notification is already on.
        // True does not mean writeDescriptor was accepted, since its result is ignored.
        boolean res = false;
        if (bluetoothGatt != null && mCharacteristicNotify != null) {
            try {
                bluetoothGatt.setCharacteristicNotification(NeuroBLEDevice.getInstance().mCharacteristicNotify, true);
                BluetoothGattDescriptor descriptor = NeuroBLEDevice.getInstance().mCharacteristicNotify.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                bluetoothGatt.writeDescriptor(descriptor);
                res = true;
            }
            catch (Exception ex) {

            }
        }
        return res;
    }

    public void stopNotifyService() {
        try {
            // Reverse order of startNotifyService: the descriptor write that stops the device
            // comes before local notifications are turned off. A missing descriptor throws before
            // local notifications are disabled.
            if (bluetoothGatt != null && NeuroBLEDevice.getInstance().mCharacteristicNotify != null) {
                BluetoothGattDescriptor descriptor = NeuroBLEDevice.getInstance().mCharacteristicNotify.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                bluetoothGatt.writeDescriptor(descriptor);
                bluetoothGatt.setCharacteristicNotification(NeuroBLEDevice.getInstance().mCharacteristicNotify, false);
            }

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Failed reads are dropped with no broadcast, and an exception inside updateReadData also
        // ends the callback without one.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            String action = null;

            try {
                action = NeuroBLEDevice.getInstance().updateReadData(characteristic);
            }
            catch (Exception ex) {
                return;
            }

            if (action == null) {
                final Intent intent = new Intent(NBLEService.MESSAGE_ERROR);
                intent.putExtra(NBLEService.EXTRA_ERROR, NBLEService.EXTRA_STR_IS_NOT_SUPPORTED);
                // setPackage limits delivery of the broadcast to the client application's package.
                intent.setPackage(NBLEClient.getInstance().packageName);
                NBLEService.getInstance().sendBroadcast(intent);
            }
            else {
                final Intent intent = new Intent(action);
                intent.setPackage(NBLEClient.getInstance().packageName);
                NBLEService.getInstance().sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        String action = null;
        // Unlike reads, a failed write status is reported as an error broadcast carrying the
        // numeric status.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            try {
                action = NeuroBLEDevice.getInstance().updateWriteData(characteristic);
            }
            catch (Exception ex) {
                return;
            }

            if (action == null) {
                final Intent intent = new Intent(action);
                intent.putExtra(NBLEService.EXTRA_ERROR, NBLEService.EXTRA_STR_IS_NOT_SUPPORTED);
                intent.setPackage(NBLEClient.getInstance().packageName);
                NBLEService.getInstance().sendBroadcast(intent);
            }
            else {
                final Intent intent = new Intent(action);
                intent.setPackage(NBLEClient.getInstance().packageName);
                NBLEService.getInstance().sendBroadcast(intent);
            }
        } else {
            Intent intent = new Intent(NBLEService.MESSAGE_ERROR);
            intent.setPackage(NBLEClient.getInstance().packageName);
            // The error text is in Russian and includes the GATT status code.
            intent.putExtra(NBLEService.EXTRA_ERROR, String.format("Ошибка работы с сервисом. Код ошибки %d", status));
            NBLEService.getInstance().sendBroadcast(intent);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        String action = null;

        try {
            // Notifications carry no status, so every change event is processed.
            action = NeuroBLEDevice.getInstance().updateNotifyData(characteristic);
        }
        catch (Exception ex) {
            return;
        }

        if (action == null) {
            final Intent intent = new Intent(NBLEService.MESSAGE_ERROR);
            intent.setPackage(NBLEClient.getInstance().packageName);
            intent.putExtra(NBLEService.EXTRA_ERROR, NBLEService.EXTRA_STR_IS_NOT_SUPPORTED);
            NBLEService.getInstance().sendBroadcast(intent);
        }
        else {
            final Intent intent = new Intent(action);
            intent.setPackage(NBLEClient.getInstance().packageName);
            NBLEService.getInstance().sendBroadcast(intent);
        }
    }

    /**
     * Descriptor write completions are ignored, so startNotifyService and stopNotifyService get no
     * confirmation here.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }

    /**
     * Connection state changes are not handled by this listener.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

    }

    @Override
    public NBLEGattListener getNBLEGattListener() {
        return this;
    }
}
