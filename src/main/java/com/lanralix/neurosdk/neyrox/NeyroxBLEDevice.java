/*
 * Drives one GATT link as a shared singleton. Discovery results are sorted into two service
 * groups, and initServices picks the write characteristics and starts enabling notifications.
 * Descriptor-write callbacks then chain a second enable before reporting state 9. Outgoing byte
 * arrays are cut into chunks of MTU minus 3 bytes and queued in pendingChunks; one chunk is
 * written at once and each write callback sends the next, so the registered NeyroxGattBleResponse
 * hears only the last chunk's result or a failure. Incoming notifications and connection changes
 * go to that same response, so setBLEGatt and registerGattResponse come before initServices and
 * any write.
 */
package com.lanralix.neurosdk.neyrox;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.lanralix.neurosdk.ble.NBLEDeviceInterface;
import com.lanralix.neurosdk.ble.NBLEGattListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Обработчик ответов от BLE устройващ
 * NOTIFY опросы
 */
public class NeyroxBLEDevice implements NBLEDeviceInterface, NBLEGattListener {
   // constants
    private final static String TAG = NeyroxBLEDevice.class.getSimpleName();

    private static NeyroxBLEDevice instance = null;
    /**
     * Created on the first call and reused afterwards, so every caller shares one GATT handle, one
     * chunk queue and one registered response.
     */
    public static NeyroxBLEDevice getInstance() {
        if (instance == null) {
            instance = new NeyroxBLEDevice();
        }
        return instance;
    }
    public BluetoothGatt bluetoothGatt;
    private Context bleContext;
    private NeyroxGattBleResponse mBleResponse;
    private List<String> productIds = null;
    private int productId;

    /**
     * FIFO of chunks still to be written. sendDataToDeviceByMtu fills it, and sendDataToDevice
     * removes the head chunk just before writing it.
     */
    private List<byte[]> pendingChunks = new ArrayList<byte[]>();

    public void initContext(Context context) {
        bleContext = context;
    }

    public void registerGattResponse(NeyroxGattBleResponse bleResponse) {
        mBleResponse = bleResponse;
    }

    /**
     * With the default of 185 each chunk carries 182 bytes, because 3 bytes of every ATT write go
     * to the opcode and attribute handle.
     */
    public static int MTU = 185;
    /**
     * Retry counter that gattWriteData and gatt2WriteData reset to 0, which allows exactly one
     * retry of a refused first chunk.
     */
    private int sendDataCount;

    /**
     * 注册服务
     */
    private BluetoothGattService mServiceOTA;
    /**
     * Characteristics accumulate with each updateServiceInfo call until clearServices empties the
     * list, so a repeated report adds the same characteristic twice.
     */
    private ArrayList<BluetoothGattCharacteristic> mCharOTA = new ArrayList<>();
    private BluetoothGattService mServiceWrite;
    private ArrayList<BluetoothGattCharacteristic> mCharWrite = new ArrayList<>();



    /**
     * mWriteChar comes from CHAR_WRITE1 and serves gattWriteData; mWriteChar2 comes from
     * CHAR_WRITE2 and serves gatt2WriteData.
     */
    private BluetoothGattCharacteristic mWriteChar, mWriteChar2;

    /**
     * Stays false until onDescriptorWrite has started the indication enable on mWriteChar, which
     * makes that enable happen only once.
     */
    private boolean isEnableWriteChar;
    private NeyroxBLEDevice() {
    }


    @Override
    public void setBLEGatt(final BluetoothGatt gatt) {
        bluetoothGatt = gatt;
    }


    @Override
    public boolean isSelfDevice() {

        // True only after discovery has reported characteristics of both services.
        return mServiceOTA != null && mServiceWrite != null;
    }

    @Override
    public void clearServices() {
        // Clears both groups so a new discovery pass does not mix in characteristics from an
        // earlier connection.
        mServiceOTA = null;
        mCharOTA.clear();
        mServiceWrite = null;
        mCharWrite.clear();
    }

    @Override
    public void updateServiceInfo(final String uuidService, final String uuid,
                                  BluetoothGattService gattService, BluetoothGattCharacteristic gattCharacteristic) {

        // Exact, case-sensitive match against the constants; characteristics of any other service
        // are ignored.
        if (uuidService.equals(NeyroxGattAttributes.SERVICE_OTA)) {
            mServiceOTA = gattService;
            mCharOTA.add(gattCharacteristic);
            return;
        }

        if (uuidService.equals(NeyroxGattAttributes.SERVICE_WRITE)) {
            mServiceWrite = gattService;
            mCharWrite.add(gattCharacteristic);
            return;
        }
    }


    /**
     * set notification code
     */

    public boolean initServices() {
        // Returns false only when no GATT is set; it still returns true when none of the
        // characteristics match.
        if (bluetoothGatt ==null) return false;
        for (BluetoothGattCharacteristic ch : mCharWrite)
        {
            // CHAR_WRITE1 is only remembered here. Its indication is enabled later from
            // onDescriptorWrite, so the two descriptor writes do not overlap on the link.
            if(ch.getUuid().toString().toLowerCase().equals(NeyroxGattAttributes.CHAR_WRITE1)){
                isEnableWriteChar = false;
                mWriteChar = ch;
                    NeyroxLog.log("Start to enable the write feature ==" + ch.getUuid().toString());
            }else if (ch.getUuid().toString().equals(NeyroxGattAttributes.CHAR_WRITE3)){
                    // State 8 is reported before the notification enable begins on CHAR_WRITE3.
                    callBackState(8);

                NeyroxLog.log("CHAR_WRITE3 properties: " + ch.getProperties());
                // Notification is used when the characteristic supports it; otherwise indication
                // is requested.
                if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    setNotificationForCharacteristic(ch, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                else {
                    setNotificationForCharacteristic(ch, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                }
            }
            else if (ch.getUuid().toString().equals(NeyroxGattAttributes.CHAR_WRITE2)) {
                mWriteChar2 = ch;
            }
        }
        return true;
    }

    /**
     * First turns on local delivery of value changes, then writes the client configuration
     * descriptor. If that descriptor is absent, only the local flag is set, and any exception is
     * logged without reaching the caller.
     */
    private void setNotificationForCharacteristic(final BluetoothGattCharacteristic ch, final byte[] code) {
        if (bluetoothGatt == null) return;
        try {

            boolean res = bluetoothGatt.setCharacteristicNotification(ch, true);
            final BluetoothGattDescriptor descriptor = ch.getDescriptor(UUID
                    .fromString(NeyroxGattAttributes.CHAR_DESCR));

            if (descriptor != null) {
                descriptor.setValue(code);
                bluetoothGatt.writeDescriptor(descriptor);
            }
            // The logged success value is the result of setCharacteristicNotification only, not of
            // the descriptor write.
            NeyroxLog.log("Enable the read feature ==" + ch.getUuid().toString() + "--success==" + res);
        } catch (Exception ex) {
            NeyroxLog.log(ex.toString());
        }
    }


    @Override
    public String getTag() {
        return TAG;
    }


    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        NeyroxLog.log("onCharacteristicRead  status " + status);
    }


    /**
     * While chunks are queued, each write callback sends the next one; only after the last chunk
     * is the response told, with that chunk's bytes and status. A refused chunk drops the rest of
     * its message, and the response is told of the failure with that chunk.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        // Holds a copy of the last chunk handed to writeCharacteristic, which is the chunk this
        // callback confirms.
        byte[] mData = waitingWriteResponseData;
        if (NeyroxLog.isEnabled()) {
            NeyroxLog.log("NeyroxBLEDevice: onCharacteristicWrite  status " + status + " " +
                    NeyroxByteUtil.byteToString(mData)
                    + "--" + pendingChunks.size());

        }
        // The next chunk is written to the characteristic the callback reports, which is the one
        // the message began on.
        if(pendingChunks.size() > 0){
            boolean result =sendDataToDevice(characteristic);
            if (!result) {
                pendingChunks.clear();
                mBleResponse.bleOnCharacteristicWrite(BluetoothGatt.GATT_FAILURE, waitingWriteResponseData,
                        characteristic.getUuid().toString());
            }
        }else {
            mBleResponse.bleOnCharacteristicWrite(status, mData, characteristic.getUuid().toString());
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        NeyroxLog.log("NeyroxBLEDevice: onCharacteristicChanged");
        // The value is read from the characteristic object as it stands when the callback runs.
        byte[] data = characteristic.getValue();

        if (NeyroxLog.isEnabled()) {
            NeyroxLog.log("BLE Data: [" + data.length + "] "
                    + NeyroxByteUtil.byteToString(data));
        }
        // Status is always passed as 0, which equals GATT_SUCCESS.
        mBleResponse.bleDataResponse(0, data, characteristic.getUuid().toString());
    }


    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        // The first descriptor completion, from the CHAR_WRITE3 enable, starts the indication on
        // mWriteChar. Any later completion reports state 9, and so does the first one when no
        // CHAR_WRITE1 was found.
        if(isEnableWriteChar == false && mWriteChar != null) {
            NeyroxLog.log("CHAR_WRITE1 properties: " + mWriteChar.getProperties());
            setNotificationForCharacteristic(mWriteChar, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            isEnableWriteChar = true;
        }
        else {
            callBackState(9);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        NeyroxLog.log("onConnectionStateChange  status " + status + " newState " + newState);
        // Only connected (6) and disconnected (3) are reported; intermediate states produce no
        // callback.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            callBackState(6);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            callBackState(3);
        }
    }

    @Override
    public NBLEGattListener getNBLEGattListener() {
        return this;
    }

    /**
     * Starts as one byte so that logging in onCharacteristicWrite has data even before any chunk
     * has been sent.
     */
    private byte[] waitingWriteResponseData = new byte[1];

    /**
     * Takes the head chunk off the queue, sets a copy as the characteristic value, and keeps a
     * second copy for the write callback. It returns the result of writeCharacteristic, or true
     * when the queue is empty. The chunk is removed before writing, so a refused write loses it
     * unless the caller puts it back.
     */
    private boolean sendDataToDevice(BluetoothGattCharacteristic ch) {
        if (pendingChunks.size() > 0) {
            byte [] inList = pendingChunks.get(0);
            byte [] mass = new byte[inList.length];
            System.arraycopy(inList, 0, mass, 0, inList.length);
            pendingChunks.remove(0);
            ch.setValue(mass);
             waitingWriteResponseData = new byte[mass.length];
            for(int i = 0; i < mass.length; i++)
                waitingWriteResponseData[i] = mass[i];

            boolean resWrite = bluetoothGatt.writeCharacteristic(ch);
            if (NeyroxLog.isEnabled()) {
                NeyroxLog.log("SendDataToDevice " + NeyroxByteUtil.byteToString(mass)
                        + " res " + resWrite+"--"+ch.getUuid().toString());
            }

            return resWrite;
        }
        return true;
    }






    private boolean isContainsProductIds(final String prodId) {
        if (productIds == null || prodId == null)
            return false;
        if (productIds.size() > 0) {
            for (String prod : productIds) {
                if (prodId.contains(prod)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Does nothing when no response is registered.
     */
    private void callBackState(int state) {
        if (mBleResponse != null) {
            mBleResponse.bleStateResponse(state);
        }
    }

    /**
     * Resets the retry counter so this message may retry its first chunk once.
     */
    public void gattWriteData(byte [] mass) {
        sendDataCount = 0;
        sendDataToDeviceByMtu(mWriteChar, mass);
    }

    public void gatt2WriteData(byte [] mass) {
        sendDataCount = 0;
        sendDataToDeviceByMtu(mWriteChar2, mass);
    }

    /**
     * Example with MTU 185: need is 182; 400 bytes give cnt 2, and the remainder 36 raises it to
     * 3, producing chunks of 182, 182 and 36 bytes. Exactly 364 bytes give 2 chunks, and an empty
     * array queues nothing.
     */
    public void sendDataToDeviceByMtu(BluetoothGattCharacteristic ch, byte[] mass) {
        if (mass == null) return;
        if (ch == null) return;
        if (bluetoothGatt == null) return;
        int need = MTU - 3;
        int cnt = mass.length / need;
        if (mass.length % need != 0) cnt++;
        for (int i = 0; i < cnt; i++) {
            int len;
            if (i == cnt - 1) {
                len = mass.length - i * need;
            } else {
                len = need;
            }
            byte[] data = new byte[len];
            System.arraycopy(mass, i * need, data, 0, len);
            pendingChunks.add(data);
        }

        // Only the first chunk is written here; the rest follow one per onCharacteristicWrite
        // callback.
        boolean result = sendDataToDevice(ch);
        // If the first write is refused, puts the refused chunk back, waits 50 ms and writes it
        // once more; sendDataCount stops further retries.
        if (result == false && sendDataCount == 0) {
            sendDataCount++;
            pendingChunks.add(0, waitingWriteResponseData);
            try {
                // Blocks the calling thread for 50 ms before the second attempt.
                Thread.sleep(50);
            } catch (InterruptedException e) {
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            sendDataToDevice(ch);
        }
    }
}
