package com.lanralix.neurosdk.neyrox;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Unpacks the payload of one frame from the band into a HashMap: "code" (0), "dataType" (group
 * byte << 8 | command byte) and "data" or the named keys below.
 *
 * <p>Byte layouts (the band's stand-in answers in them). A frame, both ways: group, command,
 * frame length (2 bytes), payload, CRC-16 of all bytes before it (2 bytes,
 * NeyroxByteUtil.crc16_compute). Numbers are little-endian. A frame longer than MTU - 3 bytes
 * comes as notifications of MTU - 3 bytes, the last one shorter. A one-byte payload 0xFB..0xFF is
 * an error: unsupported command, unsupported key, length error, data error, CRC error.
 * <pre>
 * settings 0x1nn, app control 0x3nn   result u8 (0 = done)
 * 0x200 device info                   device id u16, firmware major u8, minor u8,
 *                                     battery state u8 (NeuroDeviceInfo.STATE_BAT_*), battery % u8
 * 0x201 supported functions           14 bytes of feature flags, kept as they came
 * 0x20b screen info                   count u16 (characters of a message the screen shows)
 * 0x21b chip scheme                   scheme u8
 * 0xc00 self-test                     result u8 (0 = passed), u8 bits 7..0 TP LCD ECG PPG GS Temp
 *                                     Flash Bat, u8 bit 0 EDA
 * 0x5nn history of type nn            asked with an empty payload; header 0x5nn: record count
 *                                     u16, data length u32, time of the first record u32 (9 bytes
 *                                     or less: no history); data frames 0x511: records, a record
 *                                     is time u32 (s since 1970) and value u8; end 0x580: record
 *                                     count u16, data length u16, CRC u16. Delete (payload 0x02)
 *                                     is answered by 0x5nn result u8
 * 0x701, 0x702 collect summary        collect type u8, serial number u16 (as the 0x701
 *                                     request), sample digits u8, total length u32
 * 0x707 file data, 0x727 file sync    total size u32
 * frames the band sends while measuring:
 * 0x600 sport                         steps u32, calories u32
 * 0x601 heart rate, 0x602 SpO2,
 * 0x607 breath rate                   value u8
 * 0x603 blood pressure                systolic u8, diastolic u8 (as appBloodCalibration sends)
 * 0x604 PPG                           samples of ir, red, green, each u24
 * 0x605 ECG                           samples of 3 or 2 bytes as NeyroxTools reads them,
 *                                     handed on as they came
 * 0x608 ACC                           samples of x, y, z, each s16
 * 0x60a EDA                           samples of z1, z2, each u32
 * </pre>
 * Any other payload is handed on as it came under "data".
 */
public class NeyroxDataUnpack {

    private static byte[] deviceSupportFunction = null;

    public static void removeAllFunction() {
        deviceSupportFunction = null;
    }

    public static void saveDeviceSupportFunctionData(byte[] data) {
        deviceSupportFunction = data.clone();
    }

    private static int u(byte[] data, int pos, int len) {
        int value = 0;
        for (int i = len - 1; i >= 0; i--) value = (value << 8) + (data[pos + i] & 0xff);
        return value;
    }

    private static HashMap<String, Object> map(int dataType) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("code", 0);
        map.put("dataType", dataType);
        return map;
    }

    private static HashMap<String, Object> raw(byte[] data, int dataType) {
        HashMap<String, Object> map = map(dataType);
        map.put("data", data);
        return map;
    }

    private static HashMap<String, Object> value(byte[] data, int dataType) {
        HashMap<String, Object> map = map(dataType);
        map.put("data", data[0] & 0xff);
        return map;
    }

    private static HashMap<String, Object> samples(byte[] data, int dataType, String[] keys, int size, boolean signed) {
        HashMap<String, Object> map = map(dataType);
        int step = keys.length * size;
        for (int k = 0; k < keys.length; k++) {
            ArrayList<Integer> list = new ArrayList<>();
            for (int i = k * size; i + size <= data.length - data.length % step; i += step) {
                int v = u(data, i, size);
                list.add(signed ? v << (32 - 8 * size) >> (32 - 8 * size) : v);
            }
            map.put(keys[k], list);
        }
        return map;
    }

    public static HashMap<String, Object> unpackDeviceInfoData(byte[] data) {
        HashMap<String, Object> map = map(0x200);
        map.put("deviceId", u(data, 0, 2));
        map.put("fwareVersion", (data[2] & 0xff) + "." + (data[3] & 0xff));
        map.put("batteryState", data[4] & 0xff);
        map.put("batteryValue", data[5] & 0xff);
        return map;
    }

    public static HashMap<String, Object> unpackDeviceScreenInfo(byte[] data) {
        HashMap<String, Object> map = map(0x20b);
        map.put("count", u(data, 0, 2));
        return map;
    }

    public static HashMap<String, Object> unpackGetChipScheme(byte[] data) {
        return value(data, 0x21b);
    }

    public static HashMap<String, Object> unpackHealthData(byte[] data, int healthType) {
        HashMap<String, Object> map = map(0x500 + healthType);
        ArrayList<HashMap<String, Object>> records = new ArrayList<>();
        for (int i = 0; i + 5 <= data.length; i += 5) {
            HashMap<String, Object> record = new HashMap<>();
            record.put("time_ms", (u(data, i, 4) & 0xffffffffL) * 1000);
            record.put("data", data[i + 4] & 0xff);
            records.add(record);
        }
        map.put("data", records);
        return map;
    }

    public static HashMap<String, Object> unpackCollectSummaryInfo(byte[] data) {
        HashMap<String, Object> map = map(0x701);
        map.put("collectType", data[0] & 0xff);
        map.put("collectSN", u(data, 1, 2));
        map.put("collectDigits", data[3] & 0xff);
        map.put("collectTotalLen", u(data, 4, 4));
        return map;
    }

    public static HashMap<String, Object> unpackFileData(byte[] data) {
        HashMap<String, Object> map = map(0x707);
        map.put("total_size", u(data, 0, 4));
        return map;
    }

    public static HashMap<String, Object> unpackFileSyncVerify(byte[] data) {
        HashMap<String, Object> map = map(0x727);
        map.put("size", u(data, 0, 4));
        return map;
    }

    public static HashMap<String, Object> unpackRealSportData(byte[] data) {
        HashMap<String, Object> map = map(0x600);
        map.put("steps", u(data, 0, 4));
        map.put("calories", u(data, 4, 4));
        return map;
    }

    public static HashMap<String, Object> unpackRealHeartData(byte[] data) {
        return value(data, 0x601);
    }

    public static HashMap<String, Object> unpackRealBloodOxygenData(byte[] data) {
        return value(data, 0x602);
    }

    public static HashMap<String, Object> unpackRealBloodData(byte[] data) {
        HashMap<String, Object> map = map(0x603);
        map.put("SBP", data[0] & 0xff);
        map.put("DBP", data[1] & 0xff);
        return map;
    }

    public static HashMap<String, Object> unpackRealRespiratoryRateData(byte[] data) {
        return value(data, 0x607);
    }

    public static HashMap<String, Object> unpackRealPPGData(byte[] data) {
        return samples(data, 0x604, new String[]{"irData", "redData", "greenData"}, 3, false);
    }

    public static HashMap<String, Object> unpackRealECGData(byte[] data) {
        return raw(data, 0x605);
    }

    public static HashMap<String, Object> unpackRealSensorData(byte[] data) {
        return samples(data, 0x608, new String[]{"xData", "yData", "zData"}, 2, true);
    }

    public static HashMap<String, Object> unpackRealComprehensiveData(byte[] data) {
        return samples(data, 0x60a, new String[]{"z1Data", "z2Data"}, 4, false);
    }

    public static HashMap<String, Object> unpackParseData(byte[] data, int dataType) {
        return raw(data, dataType);
    }

    // replies that no request of the SDK asks for: handed on as they came

    public static HashMap<String, Object> unpackAlarmData(byte[] data) { return raw(data, 0x101); }
    public static HashMap<String, Object> unpackDeviceName(byte[] data) { return raw(data, 0x203); }
    public static HashMap<String, Object> unpackDeviceUserConfigData(byte[] data) { return raw(data, 0x207); }
    public static HashMap<String, Object> unpackHomeTheme(byte[] data) { return raw(data, 0x209); }
    public static HashMap<String, Object> unpackEcgLocation(byte[] data) { return raw(data, 0x20a); }
    public static HashMap<String, Object> unpackGetNowSport(byte[] data) { return raw(data, 0x20c); }
    public static HashMap<String, Object> unpackGetHistoryOutline(byte[] data) { return raw(data, 0x20d); }
    public static HashMap<String, Object> unpackGetRealTemp(byte[] data) { return raw(data, 0x20e); }
    public static HashMap<String, Object> unpackGetScreenInfo(byte[] data) { return raw(data, 0x20f); }
    public static HashMap<String, Object> unpackGetHeavenEarthAndFiveElement(byte[] data) { return raw(data, 0x210); }
    public static HashMap<String, Object> unpackGetRealBloodOxygen(byte[] data) { return raw(data, 0x211); }
    public static HashMap<String, Object> unpackGetCurrentAmbientLightIntensity(byte[] data) { return raw(data, 0x212); }
    public static HashMap<String, Object> unpackGetCurrentAmbientTempAndHumidity(byte[] data) { return raw(data, 0x213); }
    public static HashMap<String, Object> unpackGetSensorSamplingInfo(byte[] data) { return raw(data, 0x215); }
    public static HashMap<String, Object> unpackGetCurrentSystemWorkingMode(byte[] data) { return raw(data, 0x216); }
    public static HashMap<String, Object> unpackGetInsuranceRelatedInfo(byte[] data) { return raw(data, 0x217); }
    public static HashMap<String, Object> unpackGetUploadConfigurationInfoOfReminder(byte[] data) { return raw(data, 0x218); }
    public static HashMap<String, Object> unpackGetStatusOfManualMode(byte[] data) { return raw(data, 0x219); }
    public static HashMap<String, Object> unpackGetDeviceRemindInfo(byte[] data) { return raw(data, 0x21f); }
    public static HashMap<String, Object> unpackGetAllRealDataFromDevice(byte[] data) { return raw(data, 0x220); }
    public static HashMap<String, Object> unpackGetLaserTreatmentParams(byte[] data) { return raw(data, 0x221); }
    public static HashMap<String, Object> unpackGetALiIOTActivationState(byte[] data) { return raw(data, 0x222); }
    public static HashMap<String, Object> unpackGetScreenParameters(byte[] data) { return raw(data, 0x223); }
    public static HashMap<String, Object> unpackGetCardInfo(byte[] data) { return raw(data, 0x224); }
    public static HashMap<String, Object> unpackAppEcgPpgStatus(byte[] data) { return raw(data, 0x314); }
    public static HashMap<String, Object> unpackInsuranceNews(byte[] data) { return raw(data, 0x321); }
    public static HashMap<String, Object> unpackRealUploadRunData(byte[] data) { return raw(data, 0x606); }
    public static HashMap<String, Object> unpackRealAmbientlightData(byte[] data) { return raw(data, 0x609); }
    public static HashMap<String, Object> unpackGetScheduleInfo(byte[] data) { return raw(data, 0x60b); }
    public static HashMap<String, Object> unpackGetEventReminder(byte[] data) { return raw(data, 0x60c); }
    public static HashMap<String, Object> unpackGetInflatedBlood(byte[] data) { return raw(data, 0x60e); }
    public static HashMap<String, Object> unpackMulPhotoelectricWaveform(byte[] data) { return raw(data, 0x60f); }
    public static HashMap<String, Object> unpackFileCount(byte[] data) { return raw(data, 0x705); }
    public static HashMap<String, Object> unpackFileList(byte[] data) { return raw(data, 0x706); }
    public static HashMap<String, Object> unpackDialInfo(byte[] data) { return raw(data, 0x903); }
}
