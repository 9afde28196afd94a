package com.lanralix.neurosdk.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lanralix.neurosdk.neyrox.NeyroxByteUtil;
import com.lanralix.neurosdk.neyrox.NeyroxGattAttributes;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the Neyrox band, a device that can't be had. A GATT peer under Robolectric's
 * Bluetooth shadows: it advertises under its name, offers the command service and the OTA service
 * of NeyroxGattAttributes, answers each request frame in the layouts documented
 * in NeyroxDataUnpack with the CRC of NeyroxByteUtil, keeps what it is told (told: last payload
 * per command) and answers from it and from what a test gives it (device info, self-test, samples
 * to stream, live values, history). Bytes written to the OTA service are kept in ota. Every GATT
 * callback and answer is posted to the main looper, as a real link answers later.
 */
public class NeyroxBandStandIn {
    public static final int MTU = 185;

    // what the band is
    public int deviceId = 0x21;
    public int fwMajor = 1;
    public int fwMinor = 0;
    public int batteryState = 1;
    public int battery = 100;
    public int chipScheme = 0;
    public int screenCount = 64;
    public byte[] functions = new byte[14];
    public int[] selfTest = {0, 0xff, 1};
    // samples to stream per measurement (2 ECG, 10 PPG ir/red/green, 11 ACC x/y/z, 12 EDA z1/z2)
    public final HashMap<Integer, int[]> samples = new HashMap<>();
    // live values per SDK parameter (2 pulse, 4 SpO2, 6 systolic/diastolic, 7 steps/calories, 9 breath)
    public final HashMap<Integer, int[]> liveValues = new HashMap<>();
    // history records {time s, heart rate}
    public final ArrayList<long[]> history = new ArrayList<>();

    // what it was told
    public final HashMap<Integer, byte[]> told = new HashMap<>();
    public final ArrayList<Integer> received = new ArrayList<>();
    public final ByteArrayOutputStream ota = new ByteArrayOutputStream();
    public int badCrc = 0;

    // faults: answer every request with an error; leave the next frames unanswered; refuse the
    // next writes, as a busy link does (with the BusyLink shadow)
    public boolean refuse = false;
    public int silentFrames = 0;
    public int refusedWrites = 0;

    public final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback sdk;
    // each GATT's own callback in the SDK, as a phone keeps them apart
    private final ConcurrentHashMap<BluetoothGatt, BluetoothGattCallback> sdks = new ConcurrentHashMap<>();
    private static final HashMap<String, NeyroxBandStandIn> bands = new HashMap<>();
    private BluetoothGattCharacteristic notifyChar;
    private final ByteArrayOutputStream in = new ByteArrayOutputStream();

    public NeyroxBandStandIn(String mac, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
        bands.put(mac, this);
    }

    /**
     * A GATT connection through any BluetoothDevice object with a band's address reaches the band,
     * as on a phone (Robolectric keeps the interceptor per object). For a test's @Config(shadows).
     */
    @Implements(BluetoothDevice.class)
    public static class AtItsAddress extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice real;

        @Implementation
        protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback, int transport) {
            NeyroxBandStandIn band = bands.get(real.getAddress());
            return band == null || band.device == real ? super.connectGatt(context, autoConnect, callback, transport)
                    : band.device.connectGatt(context, autoConnect, callback, transport);
        }
    }

    /** A GATT to a band refuses the band's refusedWrites next writes. For a test's @Config(shadows). */
    @Implements(BluetoothGatt.class)
    public static class BusyLink extends ShadowBluetoothGatt {
        @RealObject
        private BluetoothGatt real;

        @Implementation
        protected boolean writeCharacteristic(BluetoothGattCharacteristic ch) {
            NeyroxBandStandIn band = bands.get(real.getDevice().getAddress());
            if (band == null || band.refusedWrites == 0) return super.writeCharacteristic(ch);
            band.refusedWrites--;
            return false;
        }
    }

    /** Lets a scan find the band. */
    public void advertise(Context context) {
        Intent intent = new Intent(BluetoothDevice.ACTION_FOUND);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50);
        context.sendBroadcast(intent);
    }

    /** The band goes out of reach. */
    public void dropLink() {
        handler.post(() -> shadowOf(gatt).notifyDisconnection(device.getAddress()));
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid, int props) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.fromString(uuid), props, 0);
        ch.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(NeyroxGattAttributes.CHAR_DESCR), 0));
        service.addCharacteristic(ch);
        return ch;
    }

    private void onNewGatt(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        sdk = shadow.getGattCallback();
        sdks.put(gatt, sdk);
        shadow.setGattCallback(peer);
        BluetoothGattService write = new BluetoothGattService(UUID.fromString(NeyroxGattAttributes.SERVICE_WRITE), 0);
        characteristic(write, NeyroxGattAttributes.CHAR_WRITE1, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_INDICATE);
        characteristic(write, NeyroxGattAttributes.CHAR_WRITE2, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        notifyChar = characteristic(write, NeyroxGattAttributes.CHAR_WRITE3, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattService otaService = new BluetoothGattService(UUID.fromString(NeyroxGattAttributes.SERVICE_OTA), 0);
        characteristic(otaService, NeyroxGattAttributes.CHAR_AE01, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        characteristic(otaService, NeyroxGattAttributes.CHAR_AE02, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        shadow.addDiscoverableService(write);
        shadow.addDiscoverableService(otaService);
        handler.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    // stands between the shadow GATT and the SDK's callback
    private final BluetoothGattCallback peer = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            BluetoothGattCallback to = sdks.get(g);
            handler.post(() -> to.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattCallback to = sdks.get(g);
            handler.post(() -> to.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            BluetoothGattCallback to = sdks.get(g);
            handler.post(() -> to.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            byte[] value = ch.getValue().clone();
            BluetoothGattCallback to = sdks.get(g);
            handler.post(() -> to.onCharacteristicWrite(g, ch, status));
            if (ch.getService().getUuid().toString().equals(NeyroxGattAttributes.SERVICE_OTA)) {
                ota.write(value, 0, value.length);
            } else {
                onBytes(value);
            }
        }
    };

    private void onBytes(byte[] value) {
        in.write(value, 0, value.length);
        byte[] buf = in.toByteArray();
        int len = buf.length >= 4 ? (buf[2] & 0xff) + ((buf[3] & 0xff) << 8) : Integer.MAX_VALUE;
        if (buf.length < len) return;
        in.reset();
        in.write(buf, len, buf.length - len);
        onFrame(Arrays.copyOf(buf, len));
    }

    private void onFrame(byte[] f) {
        int len = f.length;
        int type = ((f[0] & 0xff) << 8) + (f[1] & 0xff);
        byte[] p = Arrays.copyOfRange(f, 4, len - 2);
        received.add(type);
        if (NeyroxByteUtil.crc16_compute(f, len - 2) != (f[len - 2] & 0xff) + ((f[len - 1] & 0xff) << 8)) {
            badCrc++;
            reply(type, 0xff);
            return;
        }
        if (silentFrames > 0) {
            silentFrames--;
            return;
        }
        if (refuse) {
            reply(type, 0xfe);
            return;
        }
        told.put(type, p);
        switch (type) {
            case 0x200:
                reply(type, deviceId, deviceId >> 8, fwMajor, fwMinor, batteryState, battery);
                break;
            case 0x201:
                send(type, functions);
                break;
            case 0x20b:
                reply(type, screenCount, screenCount >> 8);
                break;
            case 0x21b:
                reply(type, chipScheme);
                break;
            case 0xc00:
                reply(type, selfTest);
                break;
            case 0x302:
                reply(type, 0);
                if (p[0] != 0) stream(p[0]);
                break;
            case 0x32f:
                reply(type, 0);
                live(p[1]);
                break;
            case 0x502:
                if (p.length == 0) {
                    sendHistory();
                } else {
                    history.clear();
                    reply(type, 0);
                }
                break;
            default:
                // settings and app controls are kept and done; acknowledgements (0x4nn, 0x580,
                // 0x720) need no answer; anything else is an unsupported command
                int group = type >> 8;
                if (group == 1 || group == 3) reply(type, 0);
                else if (group != 4 && type != 0x580 && type != 0x720) reply(type, 0xfb);
        }
    }

    private void reply(int type, int... payload) {
        byte[] p = new byte[payload.length];
        for (int i = 0; i < p.length; i++) p[i] = (byte) payload[i];
        send(type, p);
    }

    private static void put(ByteArrayOutputStream out, long value, int size) {
        for (int i = 0; i < size; i++) out.write((int) (value >> (8 * i)));
    }

    /** Sends a frame, cut into notifications of MTU - 3 bytes. */
    public void send(int type, byte[] payload) {
        int len = payload.length + 6;
        byte[] f = new byte[len];
        f[0] = (byte) (type >> 8);
        f[1] = (byte) type;
        f[2] = (byte) len;
        f[3] = (byte) (len >> 8);
        System.arraycopy(payload, 0, f, 4, payload.length);
        int crc = NeyroxByteUtil.crc16_compute(f, len - 2);
        f[len - 2] = (byte) crc;
        f[len - 1] = (byte) (crc >> 8);
        for (int i = 0; i < len; i += MTU - 3) {
            byte[] chunk = Arrays.copyOfRange(f, i, Math.min(len, i + MTU - 3));
            handler.post(() -> {
                notifyChar.setValue(chunk);
                sdk.onCharacteristicChanged(gatt, notifyChar);
            });
        }
    }

    // ECG 3-byte samples, PPG 3-byte, ACC 2-byte, EDA 4-byte values, 120 values a frame
    private void stream(int kind) {
        int[] values = samples.get(kind);
        if (values == null) return;
        int size = kind == 11 ? 2 : kind == 12 ? 4 : 3;
        int type = kind == 2 ? 0x605 : kind == 10 ? 0x604 : kind == 11 ? 0x608 : 0x60a;
        for (int i = 0; i < values.length; i += 120) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int j = i; j < Math.min(values.length, i + 120); j++) put(out, values[j], size);
            send(type, out.toByteArray());
        }
    }

    private void live(int parameter) {
        int[] v = liveValues.get(parameter);
        if (v == null) return;
        if (parameter == 7 || parameter == 21) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            put(out, v[0], 4);
            put(out, v[1], 4);
            send(0x600, out.toByteArray());
        } else {
            reply(parameter == 2 ? 0x601 : parameter == 4 ? 0x602 : parameter == 6 ? 0x603 : 0x607, v);
        }
    }

    private void sendHistory() {
        if (history.isEmpty()) {
            reply(0x502, 0);
            return;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (long[] record : history) {
            put(data, record[0], 4);
            data.write((int) record[1]);
        }
        byte[] all = data.toByteArray();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        put(head, history.size(), 2);
        put(head, all.length, 4);
        put(head, history.get(0)[0], 4);
        send(0x502, head.toByteArray());
        for (int i = 0; i < all.length; i += 150) send(0x511, Arrays.copyOfRange(all, i, Math.min(all.length, i + 150)));
        int crc = NeyroxByteUtil.crc16_compute(all, all.length);
        reply(0x580, history.size(), history.size() >> 8, all.length, all.length >> 8, crc, crc >> 8);
    }
}
