/*
 * Builds the byte payloads for commands sent to a connected wearable and hands each one, with a
 * reply callback, to the shared NeyroxClientImpl singleton. Most methods pack their arguments into
 * a small byte array, truncating each int to the byte or little-endian byte pairs the command
 * expects, and call either sendSingleData2Device with a command code or sendDataType2Device with a
 * command code plus a second code. The static flag isMeasureEnabled is set by the measurement
 * start and end methods and is read through its getter. appSendMessageToDevice chains two
 * requests, because the message is packed only after the screen-info reply arrives.
 */
package com.lanralix.neurosdk.neyrox;

import com.lanralix.neurosdk.neuro.protocol.Transform;

import java.util.Date;
import java.util.HashMap;

/**
 * 指令
 */

public class NeyroxProtocol {



    /**
     * Forwards to the client singleton's resetQueue; no protocol bytes are built here.
     */
    public static void resetQueue()
    {
        NeyroxClientImpl.getInstance().resetQueue();
    }
    /**
     * 无步骤
     */
    public final static int TECH_STEP_NONE = 0;

    /**
     * 表示需要获取数据
     */
    public final static int TECH_STEP_GET_DATA = 2;

    /**
     * 擦除
     */
    public final static int TECH_STEP_ERASE = 3;

    /**
     * 最后一次发消息成功，表示最后一个序列号（无任何工程模式的指令了）
     */
    public final static int CMD_END_SEQ_AFTER_CONNECTION = 100;

    /**
     * 通过汇总设备时，需要进行注册
     * 需要设置前辍参数 为这个
     *
     */
    public final static  int Param_Collect_PPG = 0;
    /**
     * 通过汇总设备时，需要进行注册
     *  需要设置前辍参数 为这个
     *
     */
    public final static  int Param_Collect_ACC = 1;
    /**
     * 通过汇总设备时，需要进行注册
     *  需要设置前辍参数 为这个
     *
     */
    public final static  int Param_Collect_ECG = 2;
    /**
     * 通过汇总设备时，需要进行注册
     *  需要设置前辍参数 为这个
     *
     */
    public final static  int Param_Collect_EDA = 3;


    /**
     * 数据参数
     */
    public final static  int Param_SDK_PPG = 10;

    /**
     * 数据参数
     */
    public final static  int Param_SDK_ACC = 11;
    /**
     * 数据参数
     */
    public final static  int Param_SDK_ECG = 2;
    /**
     * 数据参数
     */
    public final static  int Param_SDK_EDA = 12;

    /**
     * 获取当前连接状态
     * @return
     */
    public  static int  connectState()
    {
       // Returns whatever state code the client singleton reports.
       return NeyroxClientImpl.getInstance().connectState();
    }

    /**
     * 获取健康数据 心率、血压、血氧、日常、运动、睡眠、工程模式的数据
     * @param dataType 数据类型
     * @param response
     */
    public static void healthHistoryData(final int dataType, NeyroxBleDataResponse response)
    {
        // Reading history sends an empty payload with second code 0x03. deleteHealthHistoryData
        // uses the same codes, so the only difference on the wire is the payload byte.
        NeyroxClientImpl.getInstance().sendDataType2Device(dataType,0x03,new byte[]{},TECH_STEP_GET_DATA,response);
    }

    /**
     * 删除健康数据 心率、血压、血氧、日常、运动、睡眠、工程模式的数据
     * @param dataType 数据类型
     * @param response
     */
    public static void deleteHealthHistoryData(final int dataType, NeyroxBleDataResponse response)
    {

        // A single 0x02 payload byte is what turns this into a delete request. Otherwise it
        // matches healthHistoryData exactly, with the same second code 0x03 and step
        // TECH_STEP_GET_DATA.
        NeyroxClientImpl.getInstance().sendDataType2Device(dataType,0x03,new byte[]{0x02},TECH_STEP_GET_DATA,response);
    }

    /**
     * 设置当前时间、时间戳是当前的时间
     * @param response
     */
    public static void settingTime(NeyroxBleDataResponse response)
    {

        // Both settingTime overloads send command 0x100 and differ only in where the time bytes
        // come from: the current clock here, or the caller's Date in the other overload.
        NeyroxClientImpl.getInstance().sendSingleData2Device(0x100,
                NeyroxTimeUtil.makeBleTimeNow(),TECH_STEP_GET_DATA,response);
    }

    /**
     * 设置当前时间、时间戳是设定的时间
     * @param date
     * @param response
     */
    public static void settingTime(Date date,NeyroxBleDataResponse response)
    {

        NeyroxClientImpl.getInstance().sendSingleData2Device(0x100,
                NeyroxTimeUtil.makeBleTime(date),TECH_STEP_GET_DATA,response);
    }

    /**
     * 配置用户资料
     * @param height            身高
     * @param weight            体重
     * @param sex               性别
     * @param age                年龄
     * @param response
     */
    public  static void settingUserInfo(int height, int weight,
                                        int sex, int age,
                                        NeyroxBleDataResponse response)
    {

        // Each field is narrowed to one byte with no range check, so values above 255 wrap; a
        // height of 300, for example, is sent as 44.
        byte[] mass = new byte[4];
        mass[0] = (byte)height;
        mass[1] = (byte)weight;
        mass[2] = (byte)sex;
        mass[3] = (byte)age;
        // The four bytes go in the fixed order height, weight, sex, age, which is the layout
        // command 0x103 receives.
        NeyroxClientImpl.getInstance().sendSingleData2Device(0x103,
                mass,TECH_STEP_GET_DATA,response);

    }

    /**
     * 配置设备单位
     * @param distance          距离单位（0=metric , 1=imperial）
     * @param weight            体重（0=kg, 1=lb)
     * @param temperature       体温（0=C 1=F）
     * @param timeFormat        时间（0=12小时制, 1= 24小时制）
     * @param response
     */
    public static void settingUnit(int distance,int weight,
                                   int temperature,int timeFormat,
                                   NeyroxBleDataResponse response)
    {
        // Fills reserve1 with 0 and lets the five-argument overload fill reserve2, so every
        // settingUnit call ends in the six-byte version.
        settingUnit(distance, weight, temperature, timeFormat, 0, response);
    }

    /**
     * 配置设备单位
     * @param distance          距离单位（0=metric , 1=imperial）
     * @param weight            体重（0=kg, 1=lb)
     * @param temperature       体温（0=C 1=F）
     * @param timeFormat        时间（0=12小时制, 1= 24小时制）
     * @param reserve1           预留1
     * @param response
     */
    public static void settingUnit(int distance,int weight,
                                   int temperature,int timeFormat,
                                   int reserve1,
                                   NeyroxBleDataResponse response)
    {
        // Supplies 0 for reserve2 and delegates to the six-byte overload.
        settingUnit(distance, weight, temperature,
                timeFormat,
                reserve1,0,response);
    }

    /**
     * 配置设备单位
     * @param distance          距离单位（0=metric , 1=imperial）
     * @param weight            体重（0=kg, 1=lb)
     * @param temperature       体温（0=C 1=F）
     * @param timeFormat        时间（0=12小时制, 1= 24小时制）
     * @param reserve1           预留1
     * @param reserve2           预留2
     * @param response
     */
    public static void settingUnit(int distance,int weight,
                                   int temperature,int timeFormat,
                                   int reserve1,
                                   int reserve2,
                                   NeyroxBleDataResponse response)
    {

        // The payload is always six bytes, one per argument, in parameter order; unused reserve
        // slots still take space as zeros.
        byte[] mass = new byte[6];
        mass[0] = (byte)distance;
        mass[1] = (byte)weight;
        mass[2] = (byte)temperature;
        mass[3] = (byte)timeFormat;
        mass[4] = (byte)reserve1;
        mass[5] = (byte)reserve2;
        // Command 0x104 carries the unit settings.
        NeyroxClientImpl.getInstance().sendSingleData2Device(0x104,
                mass,TECH_STEP_GET_DATA,response);

    }

    /**
     * 配置设备方向
     * @param isRightWear       是否右手配戴
     * @param response
     */
    public static void settingHandWear(int isRightWear,
                                       NeyroxBleDataResponse response)
    {


        // The hand flag is sent as a single byte, exactly as given, with no check that it is 0 or
        // 1.
        byte[] mass = new byte[1];
        mass[0] = (byte)isRightWear;
        NeyroxClientImpl.getInstance().sendSingleData2Device(0x108,
                mass,TECH_STEP_GET_DATA,response);

    }

    /**
     * 心跳检测监控一体化模式
     * @param mode             模式（0=关闭，1=智能模式， 2=手动计时模式）
     * @param intervalTime     自动计时间隔时间，无意义（0=分钟）
     * @param resp
     */
    public static void settingHeartMonitor(int mode,
                                           int intervalTime,
                                           NeyroxBleDataResponse resp)
    {

        // Byte 0 is the mode and byte 1 the interval, each narrowed to a byte, so an interval of
        // 300 would go out as 44.
        byte[] mass = new byte[2];
        mass[0] = (byte)mode;
        mass[1] = (byte)intervalTime;
        NeyroxClientImpl.getInstance().sendSingleData2Device(0x10c,
                mass,TECH_STEP_GET_DATA,resp);
    }

    /**
     * 设置语言
     * @param lang             语言
     * @param resp
     */
    public  static void settingLanguage(int lang,NeyroxBleDataResponse resp)
    {
        // The language code is sent as one byte, so only codes 0 to 255 reach the device
        // unchanged.
        byte[] mass = new byte[1];
        mass[0] = (byte)lang;
        NeyroxClientImpl.getInstance().sendSingleData2Device(0x112,
                mass,TECH_STEP_GET_DATA,resp);

    }

    /**
     * 配置设备屏幕尺寸获取
     * @param resp
     */
    public static void getDeviceScreenInfo(NeyroxBleDataResponse resp)
    {

        // Sends an empty payload, so the reply carries all of the information.
        // appSendMessageToDevice relies on this reply's map holding a "count" entry.
        NeyroxClientImpl.getInstance().sendSingleData2Device(0x20b,
                new byte[]{},TECH_STEP_GET_DATA,resp);

    }

    /**
     * 设置数据采样持续时间及频率
     * @param on                0关闭数据采集、 1开启数据采集
     * @param type              0=PPG数据、1=ACC数据、2=ECG数据、3=EDA_LINEAR数据、4=EDA_MAG数据、5=EDA_PHA数据
     * @param collectLong       采集时长（默认1秒、65535s）
     * @param collectInterval   采集间隔（默认0、65535s）
     * @param collectFreq       采集频率（默认1Hz、65535Hz）
     * @param resp
     */
    public static void settingDataCollect(int on,int type,int collectLong,
                                          int collectInterval,int collectFreq,
                                          NeyroxBleDataResponse resp)
    {
        // The layout is on and type as single bytes, then three 16-bit fields in little-endian
        // order. For example, collectLong 300 (0x012C) becomes 0x2C followed by 0x01.
        byte[] mass = new byte[8];
        mass[0] =(byte) (on & 0xFF);
        mass[1] =(byte) (type & 0xFF);
        mass[2] =(byte) (collectLong & 0xFF);
        // The shift is applied before the mask, so this yields bits 8 to 15. Any value above 65535
        // loses its upper bits.
        mass[3] =(byte) (collectLong >> 8 & 0xFF);
        mass[4] =(byte) (collectInterval & 0xFF);
        mass[5] =(byte) (collectInterval >> 8 & 0xFF);
        mass[6] =(byte) (collectFreq & 0xFF);
        mass[7] =(byte) (collectFreq >> 8 & 0xFF);
        // Uses the same command 0x11b as the EDA overload; the device tells the two apart only by
        // payload length, 8 bytes here and 12 there.
        NeyroxClientImpl.getInstance().sendSingleData2Device(0x11b,
                mass,TECH_STEP_GET_DATA,resp);
    }

    /**
     * 设置数据采样持续时间及频率 (EDA )
     *
     * @param on                0关闭数据采集、 1开启数据采集
     * @param type              0=PPG数据、1=ACC数据、2=ECG数据、3=EDA_LINEAR数据、4=EDA_MAG数据、5=EDA_PHA数据
     * @param collectLong       采集时长（默认1秒、65535s）
     * @param collectInterval   采集间隔（默认0、65535s）
     * @param collectFreq       采集频率（默认1Hz、65535Hz）
     * @param collectEdaZ2Freq  采集频率2（Z2） （默认1Hz、65535Hz）
     * @param resp
     */
    public static void settingDataCollect(int on,int type,int collectLong,
                                          int collectInterval,int collectFreq,
                                          int collectEdaZ2Freq,
                                          NeyroxBleDataResponse resp)
    {
        // The first eight bytes match the eight-byte overload, and four more bytes hold the Z2
        // frequency.
        byte[] mass = new byte[12];
        mass[0] =(byte) (on & 0xFF);
        mass[1] =(byte) (type & 0xFF);
        mass[2] =(byte) (collectLong & 0xFF);
        mass[3] =(byte) (collectLong >> 8 & 0xFF);
        mass[4] =(byte) (collectInterval & 0xFF);
        mass[5] =(byte) (collectInterval >> 8 & 0xFF);
        mass[6] =(byte) (collectFreq & 0xFF);
        mass[7] =(byte) (collectFreq >> 8 & 0xFF);
        // Unlike the other frequency, Z2 is written as a full 32-bit little-endian value. For
        // example, 70000 (0x11170) becomes 0x70, 0x11, 0x01, 0x00.
        mass[8] =(byte) (collectEdaZ2Freq & 0xFF);
        mass[9] =(byte) (collectEdaZ2Freq >> 8 & 0xFF);
        mass[10] =(byte) (collectEdaZ2Freq >> 16 & 0xFF);
        mass[11] =(byte) (collectEdaZ2Freq >> 24 & 0xFF);
        NeyroxClientImpl.getInstance().sendSingleData2Device(0x11b,
                mass,TECH_STEP_GET_DATA,resp);
    }

    /**
     * 设置工程模式参数
     *
     * @param type          类型 (2=ECG、10=PPG、12=EDA)
     * @param data          设置的参数（具体看 EDA、ECG 、PPG）
     * @param resp
     */
    public static void settingTechModeDevice(int type, byte[] data,NeyroxBleDataResponse resp)
    {

        // The payload is the type byte followed by a copy of data. Data of length N therefore
        // yields N+1 bytes, and empty data sends the type byte alone.
        byte[] mass = new byte[1+data.length];
        mass[0] =(byte) type;
        // With an empty array the loop would not run anyway, so this check changes nothing in the
        // result.
        if(data.length > 0)
        {
            for(int i=0;i<data.length;i++)
            {
                mass[i+1] = data[i];
            }
        }

        // The callers below pass type 0x02, 0x0A and 0x0C. These are the numbers 2, 10 and 12
        // listed in the doc comment.
        NeyroxClientImpl.getInstance().sendSingleData2Device(0x150,
                mass,TECH_STEP_GET_DATA,resp);
    }

    /**
     * 设置工程模式参数 (EDA )
     *
     * @param z1_hstiartia              Z1 PGA Gain
     * @param z2_hstiartia              Z2 PGA Gain
     * @param use_hsrti_cal_value       是否使用硬件校准参数
     * @param wet_z1_ohm                设置湿度
     * @param resp
     */
    public  static void settingTechModeDeviceEDA(int z1_hstiartia,int z2_hstiartia,
                                                 boolean use_hsrti_cal_value,
                                                 int wet_z1_ohm,
                                                 NeyroxBleDataResponse resp)
    {
        // The layout has eleven bytes: two gain bytes, four zero bytes at positions 2 to 5, the
        // calibration flag at position 6, and positions 7 to 10 for wet_z1_ohm.
        byte[] data = new byte[11];
        data[0] = (byte)z1_hstiartia;
        data[1] = (byte)z2_hstiartia;
        data[2] = 0;
        data[3] = 0;
        data[4] = 0;
        data[5] = 0;
        data[6] = (byte)(use_hsrti_cal_value ? 1 :0);

        // Writes wet_z1_ohm into the array starting at offset 7, which leaves exactly four bytes
        // to the end of the eleven-byte array.
        Transform.uint32ToBytes(wet_z1_ohm,data,7);

        // The type 0x0C is placed in front of the eleven bytes, so twelve bytes go to command
        // 0x150.
        settingTechModeDevice(0x0C,data,resp);

    }


    /**
     * 设置工程模式参数 PPG
     * @param mode                  采集模式
     * @param led1                  led1的电流强度
     * @param led2                  led2的电流强度
     * @param led3                  led3的电流强度
     * @param led1Enabled           led1是否采集
     * @param led2Enabled           led2是否采集
     * @param led3Enabled           led3是否采集
     * @param sample_rate           sample_rate
     * @param tia_gain1
     * @param tia_gain2
     * @param resp
     */
    public  static void settingTechModeDevicePPG(int mode,
                                                 int led1,int led2,int led3,
                                                 boolean led1Enabled,
                                                 boolean led2Enabled,
                                                 boolean led3Enabled,
                                                 int sample_rate,
                                                 int tia_gain1,int tia_gain2,
                                                 NeyroxBleDataResponse resp)
    {
        // A disabled LED sends a 0 enable byte and also a 0 current, whatever value was passed.
        // Passing led1=50 with led1Enabled=false therefore puts 0 at positions 1 and 4.
        byte[] data = new byte[12];
        data[0] = (byte)mode;
        data[1] = (byte)(led1Enabled ? 1:0);
        data[2] = (byte)(led2Enabled ? 1:0);
        data[3] = (byte)(led3Enabled ? 1:0);
        data[4] = (byte)(led1Enabled ? led1 : 0);
        data[5] = (byte)(led2Enabled ? led2 : 0);
        data[6] = (byte)(led3Enabled ? led3 : 0);
        data[7] = (byte)sample_rate;
        // Both TIA gains are 16-bit little-endian fields; for example, 0x0102 is sent as 0x02 then
        // 0x01.
        data[8] = (byte) (tia_gain1 & 0xFF);
        data[9] = (byte) (tia_gain1 >> 8 & 0xFF);
        data[10] = (byte) (tia_gain2 & 0xFF);
        data[11] = (byte) (tia_gain2 >> 8 & 0xFF);

        // Type 0x0A is prepended, so command 0x150 receives thirteen bytes.
        settingTechModeDevice(0x0A,data,resp);

    }

    /**
     * 设置工程模式参数 ECG
     * @param config1               config1
     * @param config2               config2
     * @param loff                  loff
     * @param ch1_set               ch1_set
     * @param ch2_set               ch2_set
     * @param rld_sens              rld_sens
     * @param loff_sens             loff_sens
     * @param resp1                 resp1
     * @param resp2                 resp2
     * @param gpio                  gpio
     */
    public  static void settingTechModeDeviceEcg(int config1,int config2,
                                                 int loff,
                                                 int ch1_set,int ch2_set,
                                                 int rld_sens,int loff_sens,
                                                 int resp1,int resp2,
                                                 int gpio,
                                                 NeyroxBleDataResponse resp)
    {

        // Each of the ten values is narrowed to one byte and kept in parameter order, from config1
        // through gpio.
        byte[] data = new byte[10];
        data[0] =(byte) config1;
        data[1] =(byte) config2;
        data[2] =(byte) loff;
        data[3] =(byte) ch1_set;
        data[4] =(byte) ch2_set;
        data[5] =(byte) rld_sens;
        data[6] =(byte) loff_sens;
        data[7] =(byte) resp1;
        data[8] =(byte) resp2;
        data[9] =(byte) gpio;

        // With type 0x02 in front, command 0x150 receives eleven bytes.
        settingTechModeDevice(0x02,data,resp);

    }


    /**
     * 设置定时量温监控
     * @param on_off            开启关闭
     * @param interval          自动计时间隔（单位： 分钟，范围： 0-255， 0表示不自动计时）
     * @param resp
     */
    public  static void settingTemperatureMonitor(boolean on_off, int interval,NeyroxBleDataResponse resp)
    {

        // The boolean becomes 1 or 0. The interval is narrowed to a byte, which is why its
        // documented range stops at 255.
        byte[] mass = new byte[2];
        mass[0] = (byte)(on_off ? 1 : 0);
        mass[1] = (byte)interval;
        // Command 0x120 uses the same two-byte layout as the blood oxygen monitor, which uses
        // command 0x126.
        NeyroxClientImpl.getInstance().sendSingleData2Device(0x120,
                mass,TECH_STEP_GET_DATA,resp);

    }

    /**
     * 设置定时量血氧监控
     * @param on_off            开启关闭
     * @param interval          自动计时间隔（单位： 分钟，范围： 0-255， 0表示不自动计时）
     * @param resp
     */
    public  static void settingBloodOxygenModeMonitor(boolean on_off, int interval,NeyroxBleDataResponse resp)
    {

        // The layout matches settingTemperatureMonitor and only the command code differs.
        byte[] mass = new byte[2];
        mass[0] = (byte)(on_off ? 1 : 0);
        mass[1] = (byte)interval;
        NeyroxClientImpl.getInstance().sendSingleData2Device(0x126,
                mass,TECH_STEP_GET_DATA,resp);

    }

    /**
     * 读取设置信息
     * @param resp
     */
    public  static void getDeviceInfo(NeyroxBleDataResponse resp)
    {

        // The constant is split low byte first, so the payload is 0x47 followed by 0x43.
        byte[] mass = new byte[2];
        mass[0] = (byte) ((0x4347) & 0xff);
        mass[1] = (byte) ((0x4347 >> 8) & 0xff);
        NeyroxClientImpl.getInstance().sendSingleData2Device(0x200,
                mass,TECH_STEP_GET_DATA,resp);

    }

    // ----应用-------
    /**
     * 向设备发送message，比如来电、短信等
     *
     * @param type          1：来电提醒，2：短信支持多短信，3：微信，4：QQ，5：社交类，6：其他
     * @param title
     * @param content       如果不是短信类，content原文字符串需要以冒号隔开
     * @param resp
     */
    public static void appSendMessageToDevice(final int type, final String  title,
                                              final String  content,
                                              final NeyroxBleDataResponse  resp)
    {
        // A null or empty title or content returns before anything is sent, and resp is never
        // called.
        if(title == null || title.length() <1 ||  content == null || content.length() < 1)
        {
            return;
        }

        // 先读取屏幕信息，按返回的 count 打包消息
        getDeviceScreenInfo(new NeyroxBleDataResponse() {
            // This callback runs when the screen-info reply arrives, so the message send happens
            // after that reply and not within this call.
            @Override
            public void onDataResponse(int code, float ratio, HashMap map) {
                // A null map skips the send completely, and resp is not called on this path.
                if(map != null)
                {
                    // The "count" value from the screen-info reply is passed to the packer
                    // together with the message type.
                    int count = (int)map.get("count");
                    byte[] data = null;
                    try {
                        data = NeyroxByteUtil.stringToByte(title,content,count,type);
                        // Sends only when packing succeeds; the original resp receives the reply
                        // to command 0x308.
                        NeyroxClientImpl.getInstance().sendSingleData2Device(0x308,data,TECH_STEP_GET_DATA,resp);
                    }catch (Exception ex)
                    {
                        // If packing or sending throws, the exception is printed and resp hears
                        // nothing.
                        ex.printStackTrace();
                    }
                }
            }
        });


    }

    /**
     *
     * @param type          1=自动计时，2=手动计时,3=停止计时
     * @param mode          1=血氧，2=血压
     * @param resp
     */
    public  static void appRealDataFromDevice(int type, int mode,NeyroxBleDataResponse resp)
    {

        // The payload is type, mode and a constant 0x02 third byte. It is sent with command 0x309
        // and second code 0x0c.
        byte[] mass = new byte[3];
        mass[0] = (byte)type;
        mass[1] = (byte)mode;
        mass[2] = 0x02;
        NeyroxClientImpl.getInstance().sendDataType2Device(0x309,0x0c,mass,TECH_STEP_GET_DATA,resp);
    }

    /**
     * Set to true by every app*TestStart method, cleared by appEcgTestEnd, and also writable
     * through setIsMeasureEnabled.
     */
    private static boolean isMeasureEnabled = false;
    public static boolean isMeasureEnabled()
    {
        // Reports only the last value set here; the device is never queried.
        return isMeasureEnabled;
    }

    /**
     * 设置测量中
     * @param isMeasureEnabled
     */
    public static void setIsMeasureEnabled(boolean isMeasureEnabled)
    {
        // Overwrites the flag directly, with no command sent, so it can disagree with what the
        // device is actually doing.
        NeyroxProtocol.isMeasureEnabled = isMeasureEnabled;
    }



    /**
     * 开始测量 ECG
     * @param dataResponse
     * @param realDataResponse
     */
    public  static void appEcgTestStart(NeyroxBleDataResponse dataResponse, NeyroxBleRealDataResponse realDataResponse)
    {

        // The payload byte 0x02 selects ECG. It matches the value of Param_SDK_ECG, and the PPG,
        // ACC and EDA start methods use 0x0A, 0x0B and 0x0C, which match the other Param_SDK
        // values.
        byte[] mass = new byte[1];
        mass[0] = 0x02;
        // The flag is raised before the command goes out, so it reads true even if the device then
        // rejects the start.
        isMeasureEnabled = true;
        // The start command uses command 0x302 with second code 0x0A. The stop in appEcgTestEnd
        // uses 0x302 with 0x0B.
        NeyroxClientImpl.getInstance().sendDataType2Device(0x302,0x0A,
                mass,TECH_STEP_GET_DATA,dataResponse);

        //注册实时数据解析
        NeyroxClientImpl.getInstance().registerRealDataCallBack(realDataResponse);

        //注册结束测量
        NeyroxClientImpl.getInstance().registerStopRecordCallBack(dataResponse);
    }

    /**
     * 开始测量血氧血压
     * @param dataResponse
     * @param realDataResponse
     */
    public  static void appPpgTestStart(NeyroxBleDataResponse dataResponse, NeyroxBleRealDataResponse realDataResponse)
    {

        // The payload byte 0x0A selects the PPG stream; otherwise the method matches
        // appEcgTestStart step for step.
        byte[] mass = new byte[1];
        mass[0] = 0x0A;
        isMeasureEnabled = true;
        // dataResponse is handed to the client twice: here for the start reply, and below as the
        // stop-record callback.
        NeyroxClientImpl.getInstance().sendDataType2Device(0x302,0x0A,
                mass,TECH_STEP_GET_DATA,dataResponse);

        //注册实时数据解析
        NeyroxClientImpl.getInstance().registerRealDataCallBack(realDataResponse);

        //注册结束测量
        NeyroxClientImpl.getInstance().registerStopRecordCallBack(dataResponse);
    }

    /**
     * 开始测量 ACC
     * @param dataResponse
     * @param realDataResponse
     */
    public  static void appAccTestStart(NeyroxBleDataResponse dataResponse, NeyroxBleRealDataResponse realDataResponse)
    {

        // The payload byte 0x0B selects ACC. The command, second code and callback registration
        // are the same as in the other start methods.
        byte[] mass = new byte[1];
        mass[0] = 0x0B;
        isMeasureEnabled = true;
        // Both callbacks are registered only after the send call returns, in the order real-data
        // first, then stop-record.
        NeyroxClientImpl.getInstance().sendDataType2Device(0x302,0x0A,
                mass,TECH_STEP_GET_DATA,dataResponse);

        //注册实时数据解析
        NeyroxClientImpl.getInstance().registerRealDataCallBack(realDataResponse);

        //注册结束测量
        NeyroxClientImpl.getInstance().registerStopRecordCallBack(dataResponse);
    }

    /**
     * 开始测量 EDA
     * @param dataResponse
     * @param realDataResponse
     */
    public  static void appEdaTestStart(NeyroxBleDataResponse dataResponse, NeyroxBleRealDataResponse realDataResponse)
    {

        // The payload byte 0x0C selects EDA, the same value used as the EDA type in
        // settingTechModeDeviceEDA.
        byte[] mass = new byte[1];
        mass[0] = 0x0C;
        isMeasureEnabled = true;
        // The sequence is the same as in the other start methods: raise the flag, send, then
        // register both callbacks.
        NeyroxClientImpl.getInstance().sendDataType2Device(0x302,0x0A,
                mass,TECH_STEP_GET_DATA,dataResponse);

        //注册实时数据解析
        NeyroxClientImpl.getInstance().registerRealDataCallBack(realDataResponse);

        //注册结束测量
        NeyroxClientImpl.getInstance().registerStopRecordCallBack(dataResponse);
    }

    /**
     * 结束测量
     * @param dataResponse
     */
    public  static void appEcgTestEnd(NeyroxBleDataResponse dataResponse)
    {

        // One stop method serves every stream type, since the payload is a single 0x00 with no
        // type byte.
        byte[] mass = new byte[1];
        mass[0] = 0x00;
        // The flag is cleared before the send, so it reads false even if the stop command fails.
        isMeasureEnabled = false;

        // The stop uses second code 0x0B and TECH_STEP_ERASE, whereas the start methods use 0x0A
        // and TECH_STEP_GET_DATA.
        NeyroxClientImpl.getInstance().sendDataType2Device(0x302,0x0B,
                mass,TECH_STEP_ERASE,dataResponse);

        //注册结束测量
        NeyroxClientImpl.getInstance().registerStopRecordCallBack(dataResponse);
    }


   //---------------App 控制波形频率
    /**
     * @param mode          波形模式
     */
    public static void sendAppControlWave(int mode)
    {
        // Byte 0 is fixed at 1 and byte 1 carries the mode narrowed to a byte.
        byte[] mass = new byte[2];
        mass[0] = 1;
        mass[1] = (byte) mode;
        // No response object is passed, so the caller gets no callback for this command.
        NeyroxClientImpl.getInstance().sendDataType2Device(0x30B,
                0x0A,mass,TECH_STEP_ERASE,null);

    }

    public static void sendAppControlReal()
    {
        // All three bytes are fixed: 1, then 3 (PPG), then 2 (off), so this can only switch off
        // the PPG wave stream.
        byte[] data = new byte[3];
        data[0] = 1;                //App向设备发送控制波形
        //数据类型
        data[1] = 3;                //如果是ecg，传入2  如果是PPG传入3
        //开启关闭
        data[2] = 2;                //1=开启 2=关闭
        // This goes to the same command 0x309 and second code as appRealDataFromDevice, with a
        // null response.
        NeyroxClientImpl.getInstance().sendDataType2Device(0x0309,0x0a,data,TECH_STEP_ERASE,null);

    }


    /**
     * 血压校准
     * @param sbp
     * @param dbp
     * @param dataResponse
     */
    public static void appBloodCalibration(int sbp, int dbp, NeyroxBleDataResponse dataResponse)
    {
        // Systolic is placed before diastolic, one byte each, so values above 255 wrap.
        byte[] mass = new byte[2];
        mass[0] = (byte)sbp;
        mass[1] = (byte)dbp;
        NeyroxClientImpl.getInstance().sendSingleData2Device(0x303,mass,TECH_STEP_GET_DATA,dataResponse);
    }

    /**
     * 血糖设置
     * @param gluInt
     * @param gluDec
     * @param type
     * @param dataResponse
     */
    public static void appBloodSugarCalibration(int gluInt, int gluDec,int type, NeyroxBleDataResponse dataResponse)
    {
        // The integer and decimal parts travel as separate bytes, followed by the type byte, on
        // command 0x331.
        byte[] mass = new byte[3];
        mass[0] = (byte)gluInt;
        mass[1] = (byte)gluDec;
        mass[2] = (byte)type;
        NeyroxClientImpl.getInstance().sendSingleData2Device(0x331,mass,TECH_STEP_GET_DATA,dataResponse);
    }


    /**
     * 天气通知，发送今天的天气
     * @param lowTemp
     * @param highTemp
     * @param curTemp
     * @param type
     * @param response
     */
    public static void appTodayWeather(String lowTemp, String highTemp,String curTemp,int type,  NeyroxBleDataResponse response)
    {
        // The today and tomorrow weather builders produce the same layout and differ only in their
        // command, 0x312 here and 0x313 there.
        try {
            //需要注意 转为UTF-8
            byte[] dLowTemp =  lowTemp.getBytes("UTF-8");
            byte[] dHighTemp =  highTemp.getBytes("UTF-8");
            byte[] dCurTemp =  curTemp.getBytes("UTF-8");

            // There are three text records of tag, 16-bit length and bytes, plus a five-byte type
            // record, giving 14 overhead bytes. For example, "25", "18" and "30" give 6+14=20
            // bytes in total.
            int lenTotal = dLowTemp.length + 3+3+ dHighTemp.length + 3 + dCurTemp.length + 3+2;
            byte[] mass = new byte[lenTotal];
            // The current temperature comes first under tag 0x02, even though lowTemp is the first
            // parameter.
            mass[0] = 0x02;
            mass[1] =(byte) (dCurTemp.length & 0xFF);
            mass[2] =(byte) (dCurTemp.length >> 8 & 0xFF);
            System.arraycopy(dCurTemp,0,mass,3,dCurTemp.length);
            int index = 3 + dCurTemp.length;

            // The low temperature record uses tag 0, and its length is little-endian like the
            // others.
            mass[index] = 0;
            mass[index+1] =(byte) (dLowTemp.length & 0xFF);
            mass[index+2] =(byte) (dLowTemp.length >> 8 & 0xFF);
            System.arraycopy(dLowTemp,0,mass,index+3,dLowTemp.length);
            // index now points just past the low record. For the example, it is 3+2+3+2=10.
            index = index + dLowTemp.length+3;


            // The high temperature record uses tag 1.
            mass[index] = 1;
            mass[index+1] =(byte) (dHighTemp.length & 0xFF);
            mass[index+2] =(byte) (dHighTemp.length >> 8 & 0xFF);
            System.arraycopy(dHighTemp,0,mass,index+3,dHighTemp.length);
            index = index + dHighTemp.length+3;

            // The type record uses tag 0x04 and declares its own length as 2 (0x02, 0x00),
            // followed by the 16-bit type in little-endian order.
            mass[index] = 0x04;
            mass[index+1] = 0x02;
            mass[index+2] = 0x00;
            mass[index+3] =(byte) (type  & 0xFF);
            mass[index+4] =(byte) (type >> 8  & 0xFF);


            NeyroxClientImpl.getInstance().sendSingleData2Device(0x312,mass,TECH_STEP_GET_DATA,response);

        }catch (Exception ex)
        {
            // A null string or a failed encoding ends here: nothing is sent and response hears 1.
            ex.printStackTrace();
            if (response != null) response.onDataResponse(1, 0, null);
        }



    }

    /**
     * 天气通知，发送明天的天气
     * @param lowTemp
     * @param highTemp
     * @param curTemp
     * @param type
     * @param dataResponse
     */
    public static void appTomorrowWeather(String lowTemp, String highTemp,String curTemp,int type,  NeyroxBleDataResponse dataResponse)
    {

        // This is the same construction as appTodayWeather; only the command code at the send
        // differs.
        try {
            //需要注意 转为UTF-8
            byte[] dLowTemp =  lowTemp.getBytes("UTF-8");
            byte[] dHighTemp =  highTemp.getBytes("UTF-8");
            byte[] dCurTemp =  curTemp.getBytes("UTF-8");

            // The size formula is the same as in the today variant: the three UTF-8 lengths plus
            // 14 bytes of tags, lengths and the type record.
            int lenTotal = dLowTemp.length + 3+3+ dHighTemp.length + 3 + dCurTemp.length + 3+2;
            byte[] mass = new byte[lenTotal];
            mass[0] = 0x02;
            mass[1] =(byte) (dCurTemp.length & 0xFF);
            mass[2] =(byte) (dCurTemp.length >> 8 & 0xFF);
            System.arraycopy(dCurTemp,0,mass,3,dCurTemp.length);
            int index = 3 + dCurTemp.length;

            mass[index] = 0;
            mass[index+1] =(byte) (dLowTemp.length & 0xFF);
            mass[index+2] =(byte) (dLowTemp.length >> 8 & 0xFF);
            System.arraycopy(dLowTemp,0,mass,index+3,dLowTemp.length);
            index = index + dLowTemp.length+3;


            mass[index] = 1;
            mass[index+1] =(byte) (dHighTemp.length & 0xFF);
            mass[index+2] =(byte) (dHighTemp.length >> 8 & 0xFF);
            System.arraycopy(dHighTemp,0,mass,index+3,dHighTemp.length);
            index = index + dHighTemp.length+3;

            mass[index] = 0x04;
            mass[index+1] = 0x02;
            mass[index+2] = 0x00;
            mass[index+3] =(byte) (type  & 0xFF);
            mass[index+4] =(byte) (type >> 8  & 0xFF);

            // Command 0x313 marks this as tomorrow's weather.
            NeyroxClientImpl.getInstance().sendSingleData2Device(0x313,mass,TECH_STEP_GET_DATA,dataResponse);

        }catch (Exception ex)
        {
            ex.printStackTrace();
            // As in the today variant, any exception sends nothing and reports code 1 with a null
            // map.
            if (dataResponse != null) dataResponse.onDataResponse(1, 0, null);
        }


    }


    /**
     * 推送用户所有提醒，包含闹钟、本地提醒、app控制提醒等
     * @param type
     *  设备屏幕亮起，计步目标完成
     *  1：语音播报,屏幕显示“恭喜，你已完成今日10000步”。
     * 2：语音播报,屏幕显示“恭喜，你已完成今日步行10千米》。
     * 3：语音播报，你已连续久坐1个小时，稍做休息吧
     * 4：语音播报,你与闹钟提醒时间已到，屏幕显示“闹钟提醒"
     * 5：语音播报:你好，日程提开“起草报告”时间端到屏幕显示“日程提醒”
     * 6：自定义消息,语音播报,屏幕显示内容
     * @param message
     */
    public static void appPushMessage(int type,String message,NeyroxBleDataResponse dataResponse)
    {
        // Only type 6 requires a message. For the other types a null message is allowed and only
        // the type byte is sent.
        if(type == 6 && message == null)
        {
            //表示自定义消息提醒，需要消息体信息
            return;
        }

        int massLen = 0;
        byte[] mass = null;
        // An empty string is non-null, so for type 6 it passes the guard above and also sends just
        // the type byte.
        if(message != null)
        {
            try {
                mass = message.getBytes("UTF-8");
                massLen = mass.length;
            }catch (Exception ex)
            {
                // If encoding fails, mass stays null and massLen stays 0, so the send below still
                // happens with only the type byte.
                ex.printStackTrace();
            }

        }

        // The payload is the type byte followed by the UTF-8 message; for example, "hi" with type
        // 6 gives 06 68 69.
        byte[] data = new byte[massLen+1];
        //类型
        data[0] = (byte)type;
        // This guard keeps the arraycopy from running on a null source when there is no message or
        // encoding failed.
        if(mass != null)
        System.arraycopy(mass,0,data,1,massLen);

        NeyroxClientImpl.getInstance().sendSingleData2Device(0x327,data,TECH_STEP_GET_DATA,dataResponse);

    }

    /**
     * 读取芯片方案信息
     * @param resp
     */
    public static void getChipScheme(NeyroxBleDataResponse resp)
    {

        // Sends an empty payload on command 0x21b, so all information comes back in the reply.
        NeyroxClientImpl.getInstance().sendSingleData2Device(0x21b,
                new byte[]{},TECH_STEP_GET_DATA,resp);

    }


    /**
     * 发送手动监控
     * @param onOff
     * @param type
     * @param resp
     */
    public static void appStartMeasurement(int onOff, int type, NeyroxBleDataResponse resp)
    {
        // Two single bytes, on/off then type, are sent on command 0x32f.
        byte[] mass = new byte[2];
        mass[0] = (byte)onOff;
        mass[1] = (byte)type;

        NeyroxClientImpl.getInstance().sendSingleData2Device(0x32f,mass,TECH_STEP_GET_DATA,resp);

    }

    /**
     * 自检指令
     *
     * @param mode              检测模式（0x01- RX， 0x02- TX）
     * @param value             测试值，（0-255随机）
     * @param resp
     */
    public static void selfInspection(int mode,int value,NeyroxBleDataResponse resp)
    {
        // The mode byte is followed by value as a 16-bit little-endian field. For the documented
        // range 0 to 255, the second value byte is always 0.
        byte[] mass = new byte[3];
        mass[0] = (byte)mode;
        // The cast alone keeps the low eight bits, which equals masking with 0xFF.
        mass[1] = (byte)(value);
        mass[2] = (byte)(value>> 8 & 0xFF);
        // Self-check uses command 0xC00 and goes through the same single-data path as the settings
        // commands.
        NeyroxClientImpl.getInstance().sendSingleData2Device(0xC00,
                mass,TECH_STEP_GET_DATA,resp);
    }



}
