/*
 * Stand-in for the Neurotracker band, a device that can't be had here. A GATT peer under
 * Robolectric's Bluetooth shadows with the services of NeurotrackerGattAttributes: it decodes
 * each private-protocol request (A5 code len payload checksum) and answers as the band does
 * (5A code len payload, the length in two bytes from protocol 2.1 on, but for the version reply)
 * from what it was given: settings, user data, time, the program and pattern it runs, and the
 * live values, ECG samples and history a test hands it. Firmware written to the OTA
 * characteristics lands in its slot. Answers reach the app on the main looper, as from a radio.
 */
package com.lanralix.neurosdk.stubs;

import static com.lanralix.neurosdk.neuro.ble.NeurotrackerGattAttributes.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class NeurotrackerBandStandIn extends BluetoothGattCallback
        implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    public final BluetoothDevice device;
    /** protocol 2.1 (big-endian), build 01 04 07, year 20 24, month 5, day 17 */
    public final byte[] version = {2, 1, 1, 4, 7, 20, 24, 5, 17};
    public int battery = 90;
    /** bits 0-1 skin contact, bit 2 wet */
    public int skin = 1;
    /** what CMD_SETTINGS_GET answers: red/IR current, z contact, acc x y z, battery range, temp a b, z wet, generator */
    public final ByteBuffer calibration = le(40).putInt(0, (500 << 16) + 300).putInt(4, 1200);
    public byte[] settings, time, name = {}, sexHeightWeight = new byte[5], bdateCountryMedical = new byte[179];
    public int program, mode, modeId, notifyCmd;
    public long durationS, startMs;
    public boolean running, notifying;
    /** the task record uploaded by CMD_TASK_RECORD, and the one the running program took */
    public byte[] pattern, runningPattern;
    /** live values in the status frame: mask, z, temp, pulse, SpO2 (hundredths), moves, z 1 kHz, z2 */
    public int[] live;
    /** 16-byte measurement blocks kept since the last erase */
    public final ByteArrayOutputStream history = new ByteArrayOutputStream();
    public final HashMap<Integer, byte[]> records = new HashMap<>();
    public int uploadSlot = -1, otaChunks;
    /** after this OTA chunk (0: never) the phone's stack refuses writes, as while another is pending, until stackBusy(false) */
    public int busyAfterChunk;
    public byte[] slotImage, booted;

    private final List<BluetoothGattService> services = new ArrayList<>();
    private final BluetoothGattCharacteristic notify;
    private final ArrayDeque<Integer> ecg = new ArrayDeque<>();
    private ByteArrayOutputStream image;
    private boolean ecgSending;
    private int ecgCounter;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    public NeurotrackerBandStandIn(String mac, String advertisedName, String manufacturer) {
        device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(advertisedName);
        shadowOf(device).setGattConnectionInterceptor(this);
        int rw = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        characteristic(SERVICE_DEVICE_INFO, CHAR_MANUFACTURER_NAME, rw).setValue(manufacturer);
        characteristic(SERVICE_CURRENT_TIME, CHAR_CURRENT_TIME_CURR_TIME, rw).setValue(new byte[10]);
        characteristic(SERVICE_PRIVATE, CHAR_PRIVATE, rw).setValue(new byte[0]);
        notify = characteristic(SERVICE_PRIVATE, CHAR_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG), 0));
        characteristic(SERVICE_OTA_CONTROL, CHAR_OTA_CONTROL, rw);
        characteristic(SERVICE_OTA_CONTROL, CHAR_OTA_DATA, rw);
        characteristic(SERVICE_SLOT_MANAGER, CHAR_UPLOAD_SLOT, rw);
        characteristic(SERVICE_SLOT_MANAGER, CHAR_BOOT_SLOT, rw);
    }

    private BluetoothGattCharacteristic characteristic(String service, String uuid, int properties) {
        BluetoothGattService s = null;
        for (BluetoothGattService known : services)
            if (known.getUuid().toString().equals(service)) s = known;
        if (s == null) services.add(s = new BluetoothGattService(UUID.fromString(service), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
        s.addCharacteristic(c);
        return c;
    }

    /** The band advertises itself: the scan's ACTION_FOUND. */
    public void advertise(Context context) {
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
    }

    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(this);
        for (BluetoothGattService s : services) shadow.addDiscoverableService(s);
        shadow.allowCharacteristicNotification(notify);
        shadow.notifyConnection(device.getAddress());
    }

    /** The phone's stack refuses (or takes again) characteristic writes. */
    public void stackBusy(boolean busy) {
        shadowOf(gatt).setWriteCharacteristicResult(busy ? BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY : BluetoothStatusCodes.SUCCESS);
    }

    /** The band goes out of reach. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** ECG samples (ADC codes) the band measures; sent while the ECG notify mode is on. */
    public void ecg(int... samples) {
        for (int s : samples) ecg.add(s);
        sendEcg();
    }

    /** A measurement the band stores in its history, seconds after the history's date block. */
    public void history(int type, int value, int atSec) {
        if (history.size() == 0) {
            Calendar c = Calendar.getInstance();
            history.writeBytes(le(16).put((byte) 10).putShort((short) c.get(Calendar.YEAR)).put((byte) (c.get(Calendar.MONTH) + 1))
                    .put((byte) c.get(Calendar.DAY_OF_MONTH)).put((byte) c.get(Calendar.HOUR_OF_DAY))
                    .put((byte) c.get(Calendar.MINUTE)).put((byte) c.get(Calendar.SECOND)).array());
        }
        history.writeBytes(le(16).put((byte) type).putInt(value).putInt(atSec).array());
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        post(() -> app.onConnectionStateChange(g, status, newState));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        post(() -> app.onServicesDiscovered(g, status));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        post(() -> app.onCharacteristicRead(g, c, status));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        boolean on = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        post(() -> {
            notifying = on;
            app.onDescriptorWrite(g, d, status);
            sendEcg();
        });
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        byte[] v = c.getValue().clone();
        String uuid = c.getUuid().toString();
        post(() -> {
            if (uuid.equals(CHAR_PRIVATE)) c.setValue(answer(v));
            else if (uuid.equals(CHAR_CURRENT_TIME_CURR_TIME)) time = v;
            else if (uuid.equals(CHAR_UPLOAD_SLOT)) uploadSlot = v[0];
            else if (uuid.equals(CHAR_OTA_DATA)) {
                image.writeBytes(v);
                if (++otaChunks == busyAfterChunk) stackBusy(true);
            } else if (uuid.equals(CHAR_OTA_CONTROL) && v[0] == 0) {
                image = new ByteArrayOutputStream();
                otaChunks = 0;
            } else if (uuid.equals(CHAR_OTA_CONTROL) && v[0] == 3) slotImage = image.toByteArray();
            else if (uuid.equals(CHAR_BOOT_SLOT) && v[0] == uploadSlot) booted = slotImage;
            app.onCharacteristicWrite(g, c, status);
            sendEcg();
        });
    }

    private byte[] reply(int code, byte[] payload) {
        boolean wide = code != 16 && version[0] * 256 + version[1] >= 0x201;
        ByteBuffer b = le(payload.length + (wide ? 4 : 3)).put((byte) 0x5A).put((byte) code);
        if (wide) b.putShort((short) payload.length);
        else b.put((byte) payload.length);
        return b.put(payload).array();
    }

    /** Decodes one request and carries it out; the reply is what the app reads back. */
    private byte[] answer(byte[] req) {
        int sum = 0;
        for (int i = 1; i < req.length - 1; i++) sum += req[i];
        if (req.length < 4 || req[0] != (byte) 0xA5 || (req[2] & 0xFF) != req.length - 4 || (byte) sum != req[req.length - 1])
            return reply(0, new byte[0]);
        int code = req[1];
        byte[] data = Arrays.copyOfRange(req, 3, req.length - 1);
        ByteBuffer p = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        boolean guard = data.length == 3 && data[1] == (byte) 0xAB && data[2] == (byte) 0xCD;
        switch (code) {
            case 1: name = data; break;
            case 2: sexHeightWeight = data; break;
            case 3: bdateCountryMedical = data; break;
            case 5: return reply(5, name);
            case 6: return reply(6, sexHeightWeight);
            case 7: return reply(7, bdateCountryMedical);
            case 8:
                settings = data;
                if (data.length == 84) { // tech block: red/IR, temp a b, z contact, acc x y z, z wet, z2, battery, generator
                    int[] to = {0, 24, 28, 4, 8, 12, 16, 32, -1, 20, 36};
                    for (int i = 0; i < to.length; i++) if (to[i] >= 0) calibration.putInt(to[i], p.getInt(40 + 4 * i));
                }
                break;
            case 9: return reply(9, calibration.array());
            case 10:
                program = data[0];
                mode = data[1];
                modeId = p.getInt(2);
                durationS = p.getInt(6) & 0xFFFFFFFFL;
                startMs = System.currentTimeMillis();
                runningPattern = pattern;
                // a program without a duration does its one job and ends: 24 makes the history record
                running = durationS > 0;
                if (program == 24) records.put(24, history.toByteArray());
                break;
            case 11: if (data[0] == (byte) 0xEF && data[1] == 0x5A) running = false; break;
            case 12: return reply(12, status());
            case 13: return reply(13, le(4).putInt(records.getOrDefault((int) data[0], new byte[0]).length).array());
            case 14: {
                byte[] rec = records.getOrDefault((int) data[0], new byte[0]);
                int at = p.getInt(1), n = Math.max(0, Math.min(160, rec.length - at));
                return reply(14, le(8 + n).putInt(at).putInt(n).put(rec, Math.min(at, rec.length), n).array());
            }
            case 15: if (guard) records.remove((int) data[0]); break;
            case 16: return reply(16, version);
            case 17: notifyCmd = data[0]; break;
            case 20: {
                int at = p.getInt(0);
                if (at == 0) pattern = new byte[p.getInt(4)];
                System.arraycopy(data, 8, pattern, at, data.length - 8);
                break;
            }
            case 21: if (guard) history.reset(); break;
        }
        return reply(code, new byte[0]);
    }

    private byte[] status() {
        long spentS = startMs == 0 ? 0 : (System.currentTimeMillis() - startMs) / 1000;
        if (running && spentS >= durationS) running = false;
        boolean online = notifyCmd == 10 || notifyCmd == 11 || (notifyCmd >= 2 && notifyCmd <= 4);
        ByteBuffer b = le(live == null ? 22 : 58).put((byte) program).put((byte) mode)
                .put((byte) ((running ? 2 : 0) | (online ? 0x80 : 0))).putInt((int) spentS).putInt((int) durationS)
                .put((byte) skin).put((byte) 1).put((byte) battery).putInt(modeId).put((byte) (history.size() > 0 ? 1 : 0));
        if (live != null) {
            b.position(22);
            for (int v : live) b.putInt(v);
            Calendar c = Calendar.getInstance();
            b.putInt(c.get(Calendar.SECOND) | c.get(Calendar.MINUTE) << 6 | c.get(Calendar.HOUR_OF_DAY) << 12
                    | c.get(Calendar.DAY_OF_MONTH) << 17 | (c.get(Calendar.MONTH) + 1) << 22 | (c.get(Calendar.YEAR) - 2000) << 26);
        }
        return b.array();
    }

    /** One notify frame at a time: 5A 0A state counter count16 samples16..., the next after it is handed on. */
    private void sendEcg() {
        if (ecgSending || !notifying || notifyCmd != 10 || ecg.isEmpty()) return;
        int n = Math.min(20, ecg.size());
        ByteBuffer b = le(6 + 2 * n).put((byte) 0x5A).put((byte) 10).put((byte) 1)
                .put((byte) (ecgCounter = ecgCounter % 255 + 1)).putShort((short) n);
        for (int i = 0; i < n; i++) b.putShort((short) (int) ecg.poll());
        ecgSending = true;
        post(() -> {
            notify.setValue(b.array());
            app.onCharacteristicChanged(gatt, notify);
            ecgSending = false;
            sendEcg();
        });
    }
}
