package com.lanralix.neurosdk.neyrox;

import java.util.HashMap;

/** PLACEHOLDER so the tree compiles; the real class comes with the Neyrox protocol issue. */
public class NeyroxDataUnpack {
    public static HashMap<String, Object> unpackAlarmData(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackAppEcgPpgStatus(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackCollectSummaryInfo(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackDeviceInfoData(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackDeviceName(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackDeviceScreenInfo(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackDeviceUserConfigData(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackDialInfo(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackEcgLocation(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackFileCount(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackFileData(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackFileList(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackFileSyncVerify(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackGetALiIOTActivationState(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackGetAllRealDataFromDevice(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackGetCardInfo(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackGetChipScheme(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackGetCurrentAmbientLightIntensity(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackGetCurrentAmbientTempAndHumidity(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackGetCurrentSystemWorkingMode(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackGetDeviceRemindInfo(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackGetEventReminder(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackGetHeavenEarthAndFiveElement(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackGetHistoryOutline(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackGetInflatedBlood(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackGetInsuranceRelatedInfo(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackGetLaserTreatmentParams(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackGetNowSport(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackGetRealBloodOxygen(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackGetRealTemp(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackGetScheduleInfo(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackGetScreenInfo(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackGetScreenParameters(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackGetSensorSamplingInfo(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackGetStatusOfManualMode(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackGetUploadConfigurationInfoOfReminder(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackHomeTheme(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackInsuranceNews(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackMulPhotoelectricWaveform(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackRealAmbientlightData(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackRealBloodData(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackRealBloodOxygenData(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackRealComprehensiveData(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackRealECGData(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackRealHeartData(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackRealPPGData(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackRealRespiratoryRateData(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackRealSensorData(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackRealSportData(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackRealUploadRunData(byte[] data) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackParseData(byte[] data, int dataType) { return new HashMap<>(); }
    public static HashMap<String, Object> unpackHealthData(byte[] data, int healthType) { return new HashMap<>(); }
    public static void removeAllFunction() { }
    public static void saveDeviceSupportFunctionData(byte[] data) { }
}
