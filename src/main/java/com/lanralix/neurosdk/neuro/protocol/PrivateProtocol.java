/*
 * Builds request packets for the device and decodes its replies, keeping all protocol state in
 * static fields that every caller shares. Requests come from getRequestData as arrays of 0xA5, the
 * command code, one length byte, the payload and a checksum, which is the low byte of the sum of
 * every byte between the 0xA5 and the checksum. Replies go through parseResponseData, which checks
 * the 0x5A start byte and the length, then stores the command, payload and payload length for
 * getData, parseUserData and the update methods to read. The reply length is one byte until
 * updateProtocolVersionFromBLEData sees version 2.1 in a version reply; after that, every reply
 * other than CMD_GET_VERSION carries two length bytes. Builders read shared inputs, so
 * userSettings, the tech-mode flag, settings, currentPattern and the CurrentMode values must be
 * set before the matching request is built.
 */
package com.lanralix.neurosdk.neuro.protocol;

import com.lanralix.neurosdk.def.NeuroUserSettings;
import com.lanralix.neurosdk.modes.CurrentPattern;

/*
 * Структура обмена данными по протоколу BLE / протокол 2.0
 *
 * <0x5A><code><length><data>
 * Код может принимать значения
 *       #define CMD_NONE                                0
 *       #define CMD_USER_DATA_SET_NAME                  1
 *       #define CMD_USER_DATA_SET_SEX_HEIGHT_WEIGHT     2
 *       #define CMD_USER_DATA_SET_BDATE_COUNTRY_MEDICAL 3
 *       #define CMD_USER_DATA_ERASE                     4
 *       #define CMD_USER_DATA_GET_NAME                  5
 *       #define CMD_USER_DATA_GET_SEX_HEIGHT_WEIGHT     6
 *       #define CMD_USER_DATA_GET_BDATE_COUNTRY_MEDICAL 7
 *       #define CMD_SETTINGS_SET                        8  // ->Program - Set Program settings
 *       #define CMD_SETTINGS_GET                        9  // <-Program - Get Program settings /
 *       #define CMD_MODE_START                          10 // ->Program - Start Mode & store it to rec
 *       #define CMD_MODE_STOP                           11
 *       #define CMD_MODE_GET                            12 // Get current Mode for emulate
 *       #define CMD_REC_HEADER                          13
 *       #define CMD_REC_RECORD                          14
 *       #define CMD_REC_ERASE                           15
 *       #define CMD_GET_VERSION                         16
 *       #define CMD_NOTIFY                              17
 *       #define CMD_MAX_VALUE                           21
 *
 * следом <length> - число в диапозоне 0..255
 * следом <data>   - данные, размер указан выше. может быть и 0-й длины
 */

/*
 * Структура обмена данными по протоколу BLE / протокол 2.1
 *
 * Код            Длина пакета    Данные
 * <0x5A><code><-- length -->    <-- data -->
 * Если идет 2 байта длины, то сначала младший байт, потом старший
 */
public class PrivateProtocol {
    /**
     * Shared device settings: updateSettingsFromBLEData fills them from a settings reply, and
     * cmd_settings_set serializes them through Settings.toBytes together with selectedSettings.
     */
    public static Settings settings = new Settings();
    /**
     * Passed to settings.toBytes, together with the tech-mode flag, whenever a CMD_SETTINGS_SET
     * request is built.
     */
    public static SelectedSettings selectedSettings = new SelectedSettings();
    /**
     * Pattern that CMD_TASK_RECORD uploads in chunks; cmd_task_record reads its size, position and
     * pattern_mass and writes packet_size back into it.
     */
    public static CurrentPattern currentPattern = new CurrentPattern();

    /**
     * Source for the user-data set requests and target for parseUserData; it must be set through
     * setUserSettings before any user-data request is built or parseUserData runs.
     */
    private static NeuroUserSettings userSettings;

    public static void setUserSettings(NeuroUserSettings userSettings) {
        PrivateProtocol.userSettings = userSettings;
    }

    /**
     * Forwarded to settings.toBytes when CMD_SETTINGS_SET is built, so it must hold the wanted
     * value before that request is made.
     */
    private static boolean isTechMode = false;

    public static void setIsTechMode(boolean isTechMode) {
        PrivateProtocol.isTechMode = isTechMode;
    }

    /**
     * Version codes as read big-endian from the first two bytes of a version reply: 512 is 0x0200
     * and 513 is 0x0201.
     */
    public static final int PROTOCOL_VERSION_2_0     = 512;
    public static final int PROTOCOL_VERSION_2_1     = 513;
    /**
     * Chooses the reply length format in parseResponseData; within this class only
     * updateProtocolVersionFromBLEData assigns it, and that method resets it to 2.0 first on every
     * call.
     */
    public static int protocolVersion = PROTOCOL_VERSION_2_0;

    public static final int TECH_STEP_NONE = 0;
    public static final int TECH_STEP_GET_DATA = 2;
    public static final int TECH_STEP_ERASE = 3;
    public static boolean tech_is_active = false;
    public static long tech_size = 0;  // сколько надо прочитать
    /**
     * Read-out address sent as four bytes in each CMD_REC_RECORD request; this class only reads
     * it, so whoever steps through the records must update it before each request.
     */
    public static long tech_current_adress = 0;
    public static int tech_step = TECH_STEP_NONE;

    public static final int CMD_NONE                                    = 	0;
    public static final int CMD_USER_DATA_SET_NAME                      =  	1;
    public static final int CMD_USER_DATA_SET_SEX_HEIGHT_WEIGHT         =	2;
    public static final int CMD_USER_DATA_SET_BDATE_COUNTRY_MEDICAL     =       3;
    public static final int CMD_USER_DATA_ERASE                         =       4;
    public static final int CMD_USER_DATA_GET_NAME                      =       5;
    public static final int CMD_USER_DATA_GET_SEX_HEIGHT_WEIGHT         =       6;
    public static final int CMD_USER_DATA_GET_BDATE_COUNTRY_MEDICAL     =       7;
    public static final int CMD_SETTINGS_SET                            = 	8;  // ->Program - Set Program settings
    public static final int CMD_SETTINGS_GET                            = 	9;  // <-Program - Get Program settings /
    public static final int CMD_MODE_START                              = 	10; // ->Program - Start Mode & store it to rec
    public static final int CMD_MODE_STOP                               =	11;
    public static final int CMD_MODE_GET                                =	12; // Get current Mode for emulate
    public static final int CMD_REC_HEADER                              		=	13;
    public static final int CMD_REC_RECORD                    			=	14;
    public static final int CMD_REC_ERASE                     			=	15;
    public static final int CMD_GET_VERSION                   			=	16;
    public static final int CMD_NOTIFY                        			=	17;
    public static final int CMD_SET_DEVICE_PARAMETERS         			=	18;
    public static final int CMD_RESET                        			=	19;
    public static final int CMD_TASK_RECORD                   			=	20;
    public static final int CMD_LOAD_DATA_ERASE               			=	21;
    /**
     * Highest command code parseResponseData accepts in a reply; it equals CMD_LOAD_DATA_ERASE, so
     * replies carrying the OTA, time, firmware or end-of-sequence codes are rejected.
     */
    public static final int CMD_MAX_VALUE               			=	21;

    /**
     * cmdToString names the OTA and time codes, but getRequestData builds no packet for them and
     * returns null.
     */
    public static final int OTA_START_MODE                              =	30;
    public static final int OTA_UPLOAD_MODE                             =	31;

    public static final int CMD_READ_CURRENT_TIME                    =	50;
    public static final int CMD_WRITE_CURRENT_TIME                    =	51;
    public static final int CMD_FWARE                                 =      52;
    public static final int CMD_END_SEQ_AFTER_CONNECTION              =      100;

    /**
     * Byte widths of the user-data fields: the name is cut to 220 bytes, and the date, country and
     * medical text each occupy a fixed, zero-padded slot of 32, 64 and 80 bytes, both in the set
     * request and in the get reply.
     */
    private static int USER_DATA_MAX_LEN_NAME = 220;
    private static int USER_DATA_MAX_LEN_BDATE = 32;
    private static int USER_DATA_MAX_LEN_COUNTRY = 64;
    private static int USER_DATA_MAX_LEN_MEDICAL = 80;

    /**
     * Sex codes sent in the first payload byte of the sex/height/weight request and mapped back
     * from the same byte of its reply.
     */
    private static byte PROTOCOL_SEX_NONE = 0;
    private static byte PROTOCOL_SEX_FEMALE = 1;
    private static byte PROTOCOL_SEX_MALE = 2;

    /**
     * State of the last accepted reply. last_exists is 1 after a successful parse and is reset to
     * 0 at the start of every parse, so a rejected packet hides the previous reply from getCMD,
     * getDataLength, getData and getString. last_len and last_data are not cleared, and the
     * version and settings readers use them without checking last_exists.
     */
    private static int last_exists = 0;
    private static int last_cmd = 0;
    public static int last_len = 0;
    public static byte[] last_data;
    /**
     * Sub-codes that go into the first payload byte of a CMD_NOTIFY request through
     * cmd_notify_cmd.
     */
    public static final byte CMD_NOTIFY_MODE_NONE            =         0;
    public static final byte CMD_NOTIFY_MODE_CALIBR_ACC      =         2;
    public static final byte CMD_NOTIFY_MODE_CALIBR_EDA      =         3;
    public static final byte CMD_NOTIFY_MODE_CALIBR_PUL      =         4;
    public static final byte CMD_NOTIFY_MODE_SAVE            =         5;
    public static final byte CMD_NOTIFY_MODE_STOP            =         6;
    public static final byte CMD_NOTIFY_MODE_MEASURE_START   =         7;
    public static final byte CMD_NOTIFY_MODE_MEASURE_STOP    =         8;
    public static final byte CMD_NOTIFY_MODE_ECG             =         10;
    public static final byte CMD_NOTIFY_MODE_EDA             =         11;

    /**
     * The three payload bytes of the next CMD_NOTIFY request; cmd_notify reads them when it builds
     * the packet, so callers set them first.
     */
    public static byte cmd_notify_cmd =CMD_NOTIFY_MODE_NONE;
    public static byte cmd_notify_ir =(byte)0x11;
    public static byte cmd_notify_red =(byte)0x11;
    public static boolean cmd_notify_enabled =false;

    /**
     * Maps a command code to its constant name for logging. CMD_LOAD_DATA_ERASE and CMD_MAX_VALUE
     * share the value 21, which has no case, so 21 and CMD_END_SEQ_AFTER_CONNECTION fall to the
     * default text with the number appended.
     */
    public static String cmdToString(int cmd) {
        switch(cmd) {
            case CMD_NONE:                                      return "CMD_NONE";
            case CMD_USER_DATA_SET_NAME:                        return "CMD_USER_DATA_SET_NAME";
            case CMD_USER_DATA_SET_SEX_HEIGHT_WEIGHT:           return "CMD_USER_DATA_SET_SEX_HEIGHT_WEIGHT";
            case CMD_USER_DATA_SET_BDATE_COUNTRY_MEDICAL:       return "CMD_USER_DATA_SET_BDATE_COUNTRY_MEDICAL";
            case CMD_USER_DATA_ERASE:                           return "CMD_USER_DATA_ERASE";
            case CMD_USER_DATA_GET_NAME:                        return "CMD_USER_DATA_GET_NAME";
            case CMD_USER_DATA_GET_SEX_HEIGHT_WEIGHT:           return "CMD_USER_DATA_GET_SEX_HEIGHT_WEIGHT";
            case CMD_USER_DATA_GET_BDATE_COUNTRY_MEDICAL:       return "CMD_USER_DATA_GET_BDATE_COUNTRY_MEDICAL";
            case CMD_SETTINGS_SET:                              return "CMD_SETTINGS_SET";
            case CMD_SETTINGS_GET:                              return "CMD_SETTINGS_GET";
            case CMD_MODE_START:                                return "CMD_MODE_START";
            case CMD_MODE_STOP:                                 return "CMD_MODE_STOP";
            case CMD_MODE_GET:                                  return "CMD_MODE_GET";
            case CMD_REC_HEADER:                                return "CMD_REC_HEADER";
            case CMD_REC_RECORD:                                return "CMD_REC_RECORD";
            case CMD_REC_ERASE:                                 return "CMD_REC_ERASE";
            case CMD_GET_VERSION:                               return "CMD_GET_VERSION";
            case CMD_NOTIFY:                                    return "CMD_NOTIFY";
            case CMD_SET_DEVICE_PARAMETERS:                     return "CMD_SET_DEVICE_PARAMETERS";
            case CMD_RESET:                                     return "CMD_RESET";
            case CMD_TASK_RECORD:                               return "CMD_TASK_RECORD";
            case OTA_START_MODE:                               return "OTA_START_MODE";
            case OTA_UPLOAD_MODE:                               return "OTA_UPLOAD_MODE";
            case CMD_READ_CURRENT_TIME:                         return "CMD_READ_CURRENT_TIME";
            case CMD_WRITE_CURRENT_TIME:                        return "CMD_WRITE_CURRENT_TIME";
            case CMD_FWARE:                                       return "CMD_FWARE";

            default: return "Uknown, code " + cmd;

        }
    }

    public void debugWriteProtocolMass(final double mass[]) {
    }

    /**
     * Validates one received packet and, on success, stores its command, a copy of its payload and
     * the payload length. Returns false for any malformed packet or for any exception, which is
     * caught here.
     */
    public static boolean parseResponseData(byte[] data) {
        try {
            int value_len = data.length;
            int i = 0;

            // Cleared first, so a packet that fails any check below leaves no valid reply visible
            // through the getters.
            last_exists = 0;

            // Three bytes is the smallest 2.0 reply: start byte, command code and a zero length
            // byte.
            if (value_len < 3) {
                return false;
            }
            if (data[0] != (byte) 0x5A) {
                return false;
            }
            // Replies whose code byte is greater than CMD_MAX_VALUE, such as 30 or 50, are
            // rejected before the payload is read.
            if (data[1] > CMD_MAX_VALUE) {
                return false;
            }
            // A version reply is always read with the one-byte length, so the version can be
            // fetched before protocolVersion is known and also after it has switched to 2.1.
            if ((protocolVersion != PROTOCOL_VERSION_2_0) && data[1] != CMD_GET_VERSION) {
                if (protocolVersion == PROTOCOL_VERSION_2_1) {
                    try {
                        // Two-byte length, low byte first: data[2]=0x2C and data[3]=0x01 give
                        // 1*256+44 = 300, so the packet must be exactly 304 bytes long. A packet
                        // shorter than four bytes throws on data[3] and is rejected by the catch
                        // below.
                        int len = Transform.mybyte(data[3]) * 256 + Transform.mybyte(data[2]);
                        i = 0;
                        // No trailing checksum is expected in a reply: the payload must end
                        // exactly at the end of the packet.
                        if (len == value_len - 4) {
                            last_data = new byte[len];
                            for (i = 0; i < len; i++) {
                                last_data[i] = data[4 + i];
                            }
                            last_len = len;
                        } else {
                            return false;
                        }
                    } catch (Exception ex) {
                        System.err.println("ERROR : cmd " + data[1]);
                        ex.printStackTrace();
                        return false;
                    }
                } else {
                    // Any protocol version other than 2.0 or 2.1 makes every non-version reply
                    // fail here.
                    return false;
                }
            } else {
                // Single length byte, read unsigned: a length byte of 0xB3 means 179 payload bytes
                // and a 182-byte packet.
                int len = Transform.mybyte(data[2]);
                if (len == value_len - 3) {
                    last_data = new byte[len];
                    for (i = 0; i < len; i++) {
                        last_data[i] = data[3 + i];
                    }
                    last_len = len;
                } else {
                    return false;
                }
            }

            // Set only after the payload has been copied, so last_exists becomes 1 only for a
            // fully accepted packet.
            last_cmd = data[1];
            last_exists = 1;
            return true;

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the code of the last accepted reply, or 0 (CMD_NONE) when the last parse failed or
     * none has run. Unlike the other accessors it is an instance method, though it reads the same
     * static state.
     */
    public  int getCMD() {
        if (last_exists == 1) {
            return last_cmd;
        }
        return 0;
    }

    /**
     * Payload length of the last accepted reply, or 0 when the last parse failed.
     */
    public static int getDataLength() {
        if (last_exists == 1) {
            return last_len;
        }
        return 0;
    }

    /**
     * Returns the stored payload array itself, not a copy, or null when the last parse failed.
     */
    public static byte[] getData() {
        if (last_exists == 1) {
            return last_data;
        }
        return null;
    }

    /**
     * Decodes the whole payload with the platform default charset; returns null when the last
     * parse failed.
     */
    public static String getString() {
        if (last_exists == 1) {
            return new String(last_data);
        }
        return null;
    }

    /**
     * Every request builder below uses the frame 0xA5, code, length, payload, checksum, where the
     * checksum is the sum of the bytes from the code through the payload, kept to 8 bits. Here
     * 19+2+0xAB+0xCD = 397, stored as 397 & 0xFF = 141.
     */
    private static byte[] cmd_reset_device() {
        byte[] data = new byte[6];
        int i = 0;
        data[i++] = (byte) 0xA5;
        data[i++] = (byte) CMD_RESET;
        data[i++] = (byte) 0x02;
        data[i++] = (byte) 0xAB; // \  Защита от случайного вызова
        data[i++] = (byte) 0xCD; // /
        int sum = 0;
        // The loop leaves i at 5, the checksum slot written next; the other fixed-size builders
        // below use the same pattern.
        for (i = 1; i <= 4; i++) {
            sum = (sum + Transform.mybyte(data[i])) & 0xFF;
        }
        data[i++] = (byte) (sum & 0xFF);
        return data;
    }
    /**
     * Same frame as the reset request but with code 4, so the checksum is (4+2+0xAB+0xCD) & 0xFF =
     * 382 & 0xFF = 126.
     */
    private static byte[] cmd_user_data_erase() {
        byte[] data = new byte[6];
        int i = 0;
        data[i++] = (byte) 0xA5;
        data[i++] = (byte) CMD_USER_DATA_ERASE;
        data[i++] = (byte) 0x02;
        data[i++] = (byte) 0xAB; // \  Защита от случайного вызова
        data[i++] = (byte) 0xCD; // /
        int sum = 0;
        for (i = 1; i <= 4; i++) {
            sum = (sum + Transform.mybyte(data[i])) & 0xFF;
        }
        data[i++] = (byte) (sum & 0xFF);
        return data;
    }

    /**
     * Sends the user name as bytes of the default charset, cut to its first 220 bytes so the count
     * fits the one-byte length field. For "abc" (97, 98, 99) the packet is A5 01 03 61 62 63 2A,
     * since (1+3+97+98+99) & 0xFF = 42.
     */
    private static byte[] cmd_user_data_set_name() {
        byte[] data_str = userSettings.sName.getBytes();

        int len = data_str.length;
        if (len > USER_DATA_MAX_LEN_NAME) {
            len = USER_DATA_MAX_LEN_NAME;
        }

        // The frame adds three header bytes and one checksum byte; because len is at most 220
        // here, len & 0xFF equals len.
        byte[] data = new byte[4 + (len & 0xFF)];

        int i = 0;
        data[i++] = (byte) 0xA5;
        data[i++] = (byte) CMD_USER_DATA_SET_NAME;
        data[i++] = (byte) (len & 0xFF);

        for (i = 0; i < len; i++) {
            data[3 + i] = data_str[i];
        }
        int sum = 0;
        // The loop runs through index len+3, which is the checksum slot itself; that slot is still
        // zero, so it adds nothing to the sum.
        for (i = 1; i <= (len + 3); i++) {
            sum = (sum + Transform.mybyte(data[i])) & 0xFF;
        }
        data[len + 3] = (byte) (sum & 0xFF);
        return data;
    }

    /**
     * Five payload bytes: the sex code, then height and weight as 16-bit values, low byte first.
     * Sex "male", height "180" and weight "75" give 02 B4 00 4B 00. Text that does not parse as an
     * integer is sent as 0.
     */
    private static byte[] cmd_user_data_set_sex_height_weight() {
        int len = (1 + 2 + 2);
        byte[] data = new byte[4 + (len & 0xFF)];

        int i = 0;
        data[i++] = (byte) 0xA5;
        data[i++] = CMD_USER_DATA_SET_SEX_HEIGHT_WEIGHT;
        data[i++] = (byte) (len & 0xFF);

        // Matching is exact and case-sensitive; any other text, including "none", becomes
        // PROTOCOL_SEX_NONE.
        if (userSettings.sSex.equals("female")) {
            data[3] = PROTOCOL_SEX_FEMALE;
        } else {
            if (userSettings.sSex.equals("male")) {
                data[3] = PROTOCOL_SEX_MALE;
            } else {
                data[3] = PROTOCOL_SEX_NONE;
            }
        }
        i = 4;
        int h = 0;
        try {
            h = Integer.parseInt(userSettings.sHeight);
        } catch (Exception ex) {
            h = 0;
        }
        // Only the low 16 bits are kept, so a value of 65536 goes out as 00 00.
        data[i++] = (byte) (h & 0xFF);
        data[i++] = (byte) ((h >> 8) & 0xFF);

        int w = 0;
        try {
            w = Integer.parseInt(userSettings.sWeight);
        } catch (Exception ex) {
            w = 0;
        }
        data[i++] = (byte) (w & 0xFF);
        data[i++] = (byte) ((w >> 8) & 0xFF);

        int sum = 0;
        for (i = 1; i <= (len + 3); i++) {
            sum = (sum + Transform.mybyte(data[i])) & 0xFF;
        }
        data[len + 3] = (byte) (sum & 0xFF);

        return data;
    }

    private static byte[] cmd_user_data_set_bdate_country_medical() {
        // Fixed payload of 179 bytes: three actual-length bytes, then zero-padded fields of 32, 64
        // and 80 bytes. A longer string is cut to its field, counting bytes of the default-charset
        // encoding, as the name is.
        int len = 3 + USER_DATA_MAX_LEN_BDATE + USER_DATA_MAX_LEN_COUNTRY + USER_DATA_MAX_LEN_MEDICAL;
        // 179 payload bytes plus four frame bytes give a 183-byte packet whose length byte is
        // 0xB3.
        byte[] data = new byte[4 + (len & 0xFF)];
        int i = 0;
        data[i++] = (byte) 0xA5;
        data[i++] = (byte) CMD_USER_DATA_SET_BDATE_COUNTRY_MEDICAL;
        data[i++] = (byte) (len & 0xFF);

        byte[] data_str_bd = userSettings.sBDate.getBytes();
        int len_bdate = Math.min(data_str_bd.length, USER_DATA_MAX_LEN_BDATE);
        byte[] data_str_country = userSettings.sCountry.getBytes();
        int len_country = Math.min(data_str_country.length, USER_DATA_MAX_LEN_COUNTRY);
        byte[] data_str_medical = userSettings.sMedical.getBytes();
        int len_medical = Math.min(data_str_medical.length, USER_DATA_MAX_LEN_MEDICAL);
        // These three bytes hold the copied lengths, so the receiver knows where each padded text
        // ends; the text fields then start at packet offsets 6, 38 and 102.
        data[i++] = (byte) len_bdate;
        data[i++] = (byte) len_country;
        data[i++] = (byte) len_medical;
        for (i = 0; i < USER_DATA_MAX_LEN_BDATE; i++) {
            data[6 + i] = 0;
        }
        for (i = 0; i < len_bdate; i++) {
            data[6 + i] = data_str_bd[i];
        }
        for (i = 0; i < USER_DATA_MAX_LEN_COUNTRY; i++) {
            data[6 + USER_DATA_MAX_LEN_BDATE + i] = 0;
        }
        for (i = 0; i < len_country; i++) {
            data[6 + USER_DATA_MAX_LEN_BDATE + i] = data_str_country[i];
        }
        for (i = 0; i < USER_DATA_MAX_LEN_MEDICAL; i++) {
            data[6 + USER_DATA_MAX_LEN_BDATE + USER_DATA_MAX_LEN_COUNTRY + i] = 0;
        }
        for (i = 0; i < len_medical; i++) {
            data[6 + USER_DATA_MAX_LEN_BDATE + USER_DATA_MAX_LEN_COUNTRY + i] = data_str_medical[i];
        }
        int sum = 0;
        // The sum covers indices 1 to 182, including the checksum slot, which is still zero at
        // this point.
        for (i = 1; i <= (len + 3); i++) {
            sum = (sum + Transform.mybyte(data[i])) & 0xFF;
        }
        data[len + 3] = (byte) (sum & 0xFF);

        return data;
    }

    /**
     * A get request has an empty payload, so its checksum is code+0, which is why the code byte is
     * simply repeated as the last byte. The next three builders have the same shape.
     */
    private static byte[] cmd_user_data_get_name() {
        byte[] data = new byte[4];
        int i = 0;
        data[i++] = (byte) 0xA5;
        data[i++] = (byte) CMD_USER_DATA_GET_NAME;
        data[i++] = (byte) 0x00;
        data[i++] = (byte) CMD_USER_DATA_GET_NAME;
        return data;
    }

    private static byte[] cmd_user_data_get_bdate_country_medical() {
        byte[] data = new byte[4];
        int i = 0;
        data[i++] = (byte) 0xA5;
        data[i++] = (byte) CMD_USER_DATA_GET_BDATE_COUNTRY_MEDICAL;
        data[i++] = (byte) 0x00;
        data[i++] = (byte) CMD_USER_DATA_GET_BDATE_COUNTRY_MEDICAL;
        return data;
    }

    private static byte[] cmd_user_data_get_sex_h_w() {
        byte[] data = new byte[4];
        int i = 0;
        data[i++] = (byte) 0xA5;
        data[i++] = (byte) CMD_USER_DATA_GET_SEX_HEIGHT_WEIGHT;
        data[i++] = (byte) 0x00;
        data[i++] = (byte) CMD_USER_DATA_GET_SEX_HEIGHT_WEIGHT;
        return data;
    }

    private static byte[] cmd_settings_get() {
        byte[] data = new byte[4];
        int i = 0;
        data[i++] = (byte) 0xA5;
        data[i++] = (byte) CMD_SETTINGS_GET;
        data[i++] = (byte) 0x00;
        data[i++] = (byte) CMD_SETTINGS_GET;
        return data;
    }
    private static byte[] cmd_get_version() {
        byte[] data = new byte[4];
        int i = 0;
        data[i++] = (byte) 0xA5;
        data[i++] = (byte) CMD_GET_VERSION;
        data[i++] = (byte) 0x00;
        data[i++] = (byte) CMD_GET_VERSION;
        return data;
    }
    /**
     * The payload is cmd_notify_cmd, cmd_notify_ir and cmd_notify_red. With the defaults 0, 0x11
     * and 0x11 the checksum is (17+3+0+17+17) & 0xFF = 54.
     */
    private static byte[] cmd_notify() {
        byte[] data = new byte[7];
        int i = 0;
        data[i++] = (byte) 0xA5;
        data[i++] = (byte) CMD_NOTIFY;
        data[i++] = (byte) 0x03;
        data[i++] = cmd_notify_cmd;
        data[i++] = cmd_notify_ir;
        data[i++] = cmd_notify_red;
        int sum = 0;
        for (i = 1; i <= 5; i++) {
            sum = (sum + Transform.mybyte(data[i])) & 0xFF;
        }
        data[i++] = (byte) (sum & 0xFF);
        return data;
    }

    /**
     * Frames the bytes that settings.toBytes produces; only the low 8 bits of their count go into
     * the length byte and into the array size.
     */
    private static byte[] cmd_settings_set(boolean isTechMode) {
        byte[] data_settings = settings.toBytes(selectedSettings, isTechMode);
        int len = data_settings.length;
        byte[] data = new byte[4 + (len & 0xFF)];
        int i = 0;
        data[i++] = (byte) 0xA5;
        data[i++] = (byte) CMD_SETTINGS_SET;
        data[i++] = (byte) (len & 0xFF);
        for (i = 0; i < data[2]; i++) {
            data[3 + i] = data_settings[i];
        }
        int sum = 0;
        for (i = 1; i <= (len + 3); i++) {
            sum = (sum + Transform.mybyte(data[i])) & 0xFF;
        }
        data[len + 3] = (byte) (sum & 0xFF);
        return data;
    }

    /**
     * Sends the device number from user.sDeviceNum as eight bytes. If it does not parse, the stack
     * trace is printed and the default value 1 is sent.
     */
    private static byte[] cmd_set_device_parameters(NeuroUserSettings user) {
        byte[] data = new byte[12];
        int i = 0;

        data[i++] = (byte) 0xA5;
        data[i++] = (byte) CMD_SET_DEVICE_PARAMETERS;
        data[i++] = (byte) 8;
        long devNum = 1;
        try {
            devNum = Long.parseLong(user.sDeviceNum);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Each byte is the low 8 bits of devNum shifted right by 4*ii bits, so neighbouring bytes
        // share one hex digit: 0x1234 gives 34 23 12 01 00 00 00 00.
        for(int ii=0;ii<8;ii++) {
            data[i++]=(byte)((devNum>>(ii*4))&0xFF);
        }
        int sum = 0;
        for (i = 1; i <= 10; i++) {
            sum = (sum + Transform.mybyte(data[i])) & 0xFF;
        }
        data[i++] = (byte) (sum & 0xFF);
        return data;
    }

    /**
     * Builds the next upload chunk starting at currentPattern.position: up to 180 pattern bytes
     * after an eight-byte header of position and total size, each header value encoded by
     * Transform.bytesFromUint32.
     */
    private static byte[] cmd_task_record() {
        long len ;
        // With size 500 and position 360, 140 bytes remain, so packet_size is 140, len becomes 148
        // and the packet is 152 bytes long. With position 0 the chunk is capped at 180, and the
        // length byte of 188 still fits in one byte.
        len = currentPattern.size - currentPattern.position;
        if (len > 180) {
            len = 180;
        }
        // packet_size is stored before the null check, so it holds the chunk size even when
        // pattern_mass is null and no pattern bytes are sent; this class does not advance
        // position.
        currentPattern.packet_size = len;
        if (currentPattern.pattern_mass == null) {
            len = 0;
        }
        len += 8;

        byte[] data = new byte[4 + (int) len];
        int i = 0;

        data[i++] = (byte) 0xA5;
        data[i++] = (byte) CMD_TASK_RECORD;
        data[i++] = (byte) (len & 0xFF);

        byte[] adress = Transform.bytesFromUint32(currentPattern.position);
        data[i++] = adress[0];
        data[i++] = adress[1];
        data[i++] = adress[2];
        data[i++] = adress[3];

        adress = Transform.bytesFromUint32(currentPattern.size);
        data[i++] = adress[0];
        data[i++] = adress[1];
        data[i++] = adress[2];
        data[i++] = adress[3];

        if (currentPattern.pattern_mass != null) {
            try {
                for (int ii = 0; ii < currentPattern.packet_size; ii++) {
                    data[i++] = currentPattern.pattern_mass[(int) (ii + currentPattern.position)];
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        int sum = 0;
        // This loop stops before the checksum slot and leaves i at len+3, the last index, where
        // the sum is written.
        for (i = 1; i < len + 3; i++) {
            sum = (sum + Transform.mybyte(data[i])) & 0xFF;
        }
        data[i++] = (byte) (sum & 0xFF);

        return data;

    }

    /**
     * Erase request whose payload is CurrentMode.mode_program followed by the same two guard bytes
     * as the reset request; cmd_load_data_erase below differs only in its code.
     */
    private static byte[] cmd_rec_erase() {
        byte[] data = new byte[7];
        int i = 0;

        data[i++] = (byte) 0xA5;
        data[i++] = (byte) CMD_REC_ERASE;
        data[i++] = (byte) 0x03;
        // 3 data
        data[i++] = (byte) CurrentMode.mode_program;
        data[i++] = (byte) 0xAB; // \  Защита от случайного вызова
        data[i++] = (byte) 0xCD; // /
        int sum = 0;
        for (i = 1; i <= 5; i++) {
            sum = (sum + Transform.mybyte(data[i])) & 0xFF;
        }
        data[i++] = (byte) (sum & 0xFF);

        return data;
    }

    private static byte[] cmd_load_data_erase() {
        byte[] data = new byte[7];
        int i = 0;

        data[i++] = (byte) 0xA5;
        data[i++] = (byte) CMD_LOAD_DATA_ERASE;
        data[i++] = (byte) 0x03;
        // 3 data
        data[i++] = (byte) CurrentMode.mode_program;
        data[i++] = (byte) 0xAB; // \  Защита от случайного вызова
        data[i++] = (byte) 0xCD; // /
        int sum = 0;
        for (i = 1; i <= 5; i++) {
            sum = (sum + Transform.mybyte(data[i])) & 0xFF;
        }
        data[i++] = (byte) (sum & 0xFF);

        return data;
    }

    /**
     * Requests the record header for CurrentMode.mode_program; the checksum is (13+1+program) &
     * 0xFF.
     */
    private static byte[] cmd_rec_get_header() {
        byte[] data = new byte[5];
        int i = 0;
        data[i++] = (byte) 0xA5;
        data[i++] = (byte) CMD_REC_HEADER;
        data[i++] = (byte) 0x01;
        // 1 data
        data[i++] = (byte) CurrentMode.mode_program;
        int sum = 0;
        for (i = 1; i <= 3; i++) {
            sum = (sum + Transform.mybyte(data[i])) & 0xFF;
        }
        data[i++] = (byte) (sum & 0xFF);
        return data;
    }

    /**
     * Requests the record at tech_current_adress within CurrentMode.mode_program; the payload is
     * the program byte followed by the four address bytes from Transform.bytesFromUint32.
     */
    private static byte[] cmd_rec_get_record() {
        byte[] data = new byte[9];
        int i = 0;
        data[i++] = (byte) 0xA5;
        data[i++] = (byte) CMD_REC_RECORD;
        data[i++] = (byte) 0x05;
        // 1 data
        data[i++] = (byte) CurrentMode.mode_program;
        // 4 data
        byte[] adress = Transform.bytesFromUint32(tech_current_adress);
        data[i++] = adress[0];
        data[i++] = adress[1];
        data[i++] = adress[2];
        data[i++] = adress[3];
        int sum = 0;
        for (i = 1; i <= 7; i++) {
            sum = (sum + Transform.mybyte(data[i])) & 0xFF;
        }
        data[i++] = (byte) (sum & 0xFF);

        return data;
    }

    /**
     * Ten payload bytes: program, mode, the write id and the needed time in seconds, each 32-bit
     * value from Transform.bytesFromUint32, then the checksum at index 13.
     */
    private static byte[] cmd_mode_start() {
        int len = 14;
        byte[] data = new byte[len];
        int i = 0;

        data[i++] = (byte) 0xA5;
        data[i++] = (byte) CMD_MODE_START;
        data[i++] = (byte) 10;
        // 1 data
        data[i++] = (byte) CurrentMode.mode_program;
        // 1 data
        data[i++] = (byte) CurrentMode.mode_mode;
        // 4 data
        byte[] temp = Transform.bytesFromUint32(CurrentMode.mode_id_write);
        data[i++] = temp[0];
        data[i++] = temp[1];
        data[i++] = temp[2];
        data[i++] = temp[3];
        // 4 data
        temp = Transform.bytesFromUint32(CurrentMode.mode_time_long_sec_need);
        data[i++] = temp[0];
        data[i++] = temp[1];
        data[i++] = temp[2];
        data[i++] = temp[3];
        int sum = 0;
        // The loop reaches index 13, the checksum slot, while it is still zero, so only indices 1
        // to 12 count toward the sum.
        for (i = 1; i < len; i++) {
            sum = (sum + Transform.mybyte(data[i])) & 0xFF;
        }
        data[len - 1] = (byte) (sum & 0xFF);
        return data;
    }

    /**
     * Fixed two-byte payload EF 5A; the checksum is (11+2+0xEF+0x5A) & 0xFF = 342 & 0xFF = 86.
     */
    private static byte[] cmd_mode_stop() {
        byte[] data = new byte[6];
        int i = 0;

        data[i++] = (byte) 0xA5;
        data[i++] = (byte) CMD_MODE_STOP;
        data[i++] = (byte) 0x02;
        data[i++] = (byte) 0xEF;
        data[i++] = (byte) 0x5A;
        int sum = 0;
        for (i = 1; i <= 4; i++) {
            sum = (sum + Transform.mybyte(data[i])) & 0xFF;
        }
        data[i++] = (byte) (sum & 0xFF);
        return data;
    }

    /**
     * One zero payload byte, so the checksum is 12+1+0 = 13.
     */
    private static byte[] cmd_mode_get() {
        byte[] data = new byte[5];
        int i = 0;

        data[i++] = (byte) 0xA5;
        data[i++] = (byte) CMD_MODE_GET;
        data[i++] = (byte) 0x01;
        data[i++] = (byte) 0x00;
        int sum = 0;
        for (i = 1; i <= 3; i++) {
            sum = (sum + Transform.mybyte(data[i])) & 0xFF;
        }
        data[i++] = (byte) (sum & 0xFF);
        return data;
    }

    /**
     * Returns a freshly built packet for the code, reading the shared state at call time. Codes
     * without a builder, such as CMD_NONE, the OTA codes, the time codes, CMD_FWARE and
     * CMD_END_SEQ_AFTER_CONNECTION, return null, which callers must handle.
     */
    public static byte[] getRequestData(int cmd) {
        if (cmd == CMD_USER_DATA_ERASE) {
            return cmd_user_data_erase();
        } else if (cmd == CMD_USER_DATA_SET_NAME) {
            return cmd_user_data_set_name();
        } else if (cmd == CMD_USER_DATA_SET_SEX_HEIGHT_WEIGHT) {
            return cmd_user_data_set_sex_height_weight();
        } else if (cmd == CMD_USER_DATA_SET_BDATE_COUNTRY_MEDICAL) {
            return cmd_user_data_set_bdate_country_medical();
        } else if (cmd == CMD_USER_DATA_GET_NAME) {
            return cmd_user_data_get_name();
        } else if (cmd == CMD_USER_DATA_GET_BDATE_COUNTRY_MEDICAL) {
            return cmd_user_data_get_bdate_country_medical();
        } else if (cmd == CMD_USER_DATA_GET_SEX_HEIGHT_WEIGHT) {
            return cmd_user_data_get_sex_h_w();
        } else if (cmd == CMD_SETTINGS_GET) {
            return cmd_settings_get();
        } else if (cmd == CMD_SETTINGS_SET) {
            return cmd_settings_set(isTechMode);
        } else if (cmd == CMD_MODE_START) {
            return cmd_mode_start();
        } else if (cmd == CMD_MODE_STOP) {
            return cmd_mode_stop();
        } else if (cmd == CMD_MODE_GET) {
            return cmd_mode_get();
        } else if (cmd == CMD_REC_ERASE) {
            return cmd_rec_erase();
        } else if (cmd == CMD_REC_HEADER) {
            return cmd_rec_get_header();
        } else if (cmd == CMD_REC_RECORD) {
            return cmd_rec_get_record();
        } else if (cmd == CMD_LOAD_DATA_ERASE) {
            return cmd_load_data_erase();
        } else if (cmd == CMD_GET_VERSION) {
            return cmd_get_version();
        } else if (cmd == CMD_NOTIFY) {
            return cmd_notify();
        } else if (cmd == CMD_SET_DEVICE_PARAMETERS) {
            return cmd_set_device_parameters(userSettings);
        } else if (cmd == CMD_TASK_RECORD) {
            return cmd_task_record();
        } else if (cmd == CMD_RESET) {
            return cmd_reset_device();
        }

        return null;
    }

    /**
     * Copies the last parsed payload into userSettings according to cmd. cmd is not compared with
     * the code of that reply, so the caller must pass the command the reply belongs to.
     */
    public static void parseUserData(int cmd) {
        if (cmd == CMD_USER_DATA_GET_NAME) {
            if ((last_exists != 0) && (last_data != null)) {
                // The whole payload is decoded with the default charset; a failed parse gives an
                // empty name.
                userSettings.sName = new String(last_data);
            } else {
                userSettings.sName = "";
            }
        } else if (cmd == CMD_USER_DATA_GET_SEX_HEIGHT_WEIGHT) {
            if ((last_exists != 0) && (last_data != null)) {
                if (last_data[0] == PROTOCOL_SEX_FEMALE) {
                    userSettings.sSex = "female";
                } else {
                    if (last_data[0] == PROTOCOL_SEX_MALE) {
                        userSettings.sSex = "male";
                    } else {
                        userSettings.sSex = "none";
                    }
                }
                // Height and weight are read low byte first, as in the set request: payload 02 B4
                // 00 4B 00 yields "male", "180" and "75".
                int h = Transform.mybyte(last_data[1]) + Transform.mybyte(last_data[2]) * 256;
                userSettings.sHeight = (new Integer(h)).toString();

                int w = Transform.mybyte(last_data[3]) + Transform.mybyte(last_data[4]) * 256;
                userSettings.sWeight = (new Integer(w)).toString();
            } else {
                userSettings.sSex = "none";
                userSettings.sHeight = "0";
                userSettings.sWeight = "0";
            }
        } else if (cmd == CMD_USER_DATA_GET_BDATE_COUNTRY_MEDICAL) {
            // Cleared first, so fields with zero length, or fields left unread after an exception,
            // end up empty.
            userSettings.sBDate = "";
            userSettings.sCountry = "";
            userSettings.sMedical = "";
            try {
                if (last_exists == 1) {
                    if (last_data != null) {
                        // The layout matches the set request without its frame: three length
                        // bytes, then the fields at payload offsets 3, 35 and 99.
                        int len = Transform.mybyte(last_data[0]);
                        if (len > 0) {
                            byte[] data = new byte[len];
                            for (int i = 0; i < len; i++) {
                                data[i] = last_data[3 + i];
                            }
                            userSettings.sBDate = new String(data);
                        }
                        len = Transform.mybyte(last_data[1]);
                        if (len > 0) {
                            byte[] data = new byte[len];
                            for (int i = 0; i < len; i++) {
                                data[i] = last_data[3 + USER_DATA_MAX_LEN_BDATE + i];
                            }
                            userSettings.sCountry = new String(data);
                        }
                        len = Transform.mybyte(last_data[2]);
                        if (len > 0) {
                            byte[] data = new byte[len];
                            for (int i = 0; i < len; i++) {
                                data[i] = last_data[3 + USER_DATA_MAX_LEN_BDATE + USER_DATA_MAX_LEN_COUNTRY + i];
                            }
                            userSettings.sMedical = new String(data);
                        }
                    }
                }
            } catch (Exception ex) {
                System.err.println("ERROR: on CMD_USER_DATA_GET_BDATE_COUNTRY_MEDICAL");
                ex.printStackTrace();
            }
        }
    }

    /**
     * Formats a 10-byte array as data[3].data[2].N data[4]:data[5]:data[6], where N is data[0]
     * plus data[1]*256; data[7] to data[9] are ignored. Each part is padded to at least two
     * digits, so data[3]=5 gives "05". Any other array length returns an empty string.
     */
    public String parseCurrentTime(byte[] data) {
        if (data.length != 10) {
            return "";
        }
        String res = "";
        String s = String.format("%d", Transform.mybyte(data[3]));
        while (s.length() < 2) {
            s = "0" + s;
        }
        res = s + ".";
        s = String.format("%d", Transform.mybyte(data[2]));
        while (s.length() < 2) {
            s = "0" + s;
        }
        res = res + s + ".";
        s = String.format("%d", Transform.mybyte(data[0]) + Transform.mybyte(data[1]) * 256);
        while (s.length() < 2) {
            s = "0" + s;
        }
        res = res + s + " ";
        s = String.format("%d", Transform.mybyte(data[4]));
        while (s.length() < 2) {
            s = "0" + s;
        }
        res = res + s + ":";
        s = String.format("%d", Transform.mybyte(data[5]));
        while (s.length() < 2) {
            s = "0" + s;
        }
        res = res + s + ":";
        s = String.format("%d", Transform.mybyte(data[6]));
        while (s.length() < 2) {
            s = "0" + s;
        }
        res = res + s;
        return res;
    }

    /**
     * Reads a 9-byte version payload: bytes 2 to 4 as hex, then bytes 8, 7, and 5 to 6 as decimal,
     * each padded to two digits. Bytes 01 02 0A at 2 to 4 and 1, 2, 3, 4 at 5 to 8 give "01020a
     * 04.03.0102". Returns "-" for any other length.
     */
    public static String getVersionFromBLEData() {
        // last_len is checked without last_exists, so this reads whatever payload was stored last;
        // call it right after a version reply has been parsed.
        if (last_len == 9) {
            String s = "";
            for (int i = 0; i < 3; i++) {
                String ss = Integer.toHexString(((int) last_data[2 + i]) & 0xFF);
                while (ss.length() < 2) {
                    ss = "0" + ss;
                }
                s = s + ss;
            }
            s = s + " ";
            String s_y = "";
            for (int i = 0; i < 2; i++) {
                String ss = Integer.toString(((int) last_data[5 + i]) & 0xFF);
                while (ss.length() < 2) {
                    ss = "0" + ss;
                }
                s_y += ss;
            }
            String s_m = Integer.toString(((int) last_data[7]) & 0xFF);
            while (s_m.length() < 2) {
                s_m = "0" + s_m;
            }
            String s_d = Integer.toString(((int) last_data[8]) & 0xFF);
            while (s_d.length() < 2) {
                s_d = "0" + s_d;
            }
            s += s_d + "." + s_m + "." + s_y;
            return s;
        }
        return "-";
    }

    /**
     * Must run after a version reply has been parsed. If the device reports 2.1, parseResponseData
     * then expects two length bytes in every non-version reply.
     */
    public static void updateProtocolVersionFromBLEData() {
        protocolVersion = PROTOCOL_VERSION_2_0;
        if (last_len == 9) {
            String s = "";
            // Read big-endian, unlike the 2.1 length field: bytes 02 01 give 0x0201 = 513, which
            // selects 2.1. Any other value, or a payload that is not 9 bytes, leaves 2.0.
            int version = (last_data[0] << 8) + last_data[1];
            if (version == PROTOCOL_VERSION_2_1) {
                protocolVersion = PROTOCOL_VERSION_2_1;
            } else {
                protocolVersion = PROTOCOL_VERSION_2_0;
            }
        }
    }

    /**
     * Fills settings from a settings reply group by group. Each group is read only if the payload
     * reaches its end, so a shorter reply updates the leading fields and leaves the rest
     * unchanged; a 24-byte payload, for example, sets everything through bat_min_max and stops
     * before temp_a.
     */
    public static void updateSettingsFromBLEData() {
        if (last_len < 4) {
            return;
        }
        // Offsets 0 and 4 hold 32-bit integers, 8 to 16 three floats, 20 an integer, 24 and 28
        // floats, and 32 and 36 integers, all decoded by Transform.
        settings.red_ir_current = Transform.getUint32(last_data, 0);

        if (last_len < 8) {
            return;
        }
        settings.z_contact = Transform.getUint32(last_data, 4);

        if (last_len < 20) {
            return;
        }
        settings.acc_x = Transform.getFloat32(last_data, 8);
        settings.acc_y = Transform.getFloat32(last_data, 12);
        settings.acc_z = Transform.getFloat32(last_data, 16);

        if (last_len < 24) {
            return;
        }
        settings.bat_min_max = Transform.getUint32(last_data, 20);

        if (last_len < 32) {
            return;
        }
        settings.temp_a = Transform.getFloat32(last_data, 24);
        settings.temp_b = Transform.getFloat32(last_data, 28);

        if (last_len < 36) {
            return;
        }
        settings.z_wet = Transform.getUint32(last_data, 32);

        if (last_len < 40) {
            return;
        }
        settings.gen_power = Transform.getUint32(last_data, 36);
    }

}
