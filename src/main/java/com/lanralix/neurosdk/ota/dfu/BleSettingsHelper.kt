/*
 * Keeps the BLE settings used for DFU over GATT in shared preferences, behind one process-wide
 * instance that initialize creates and getInstance returns. Most getters write their default back
 * when the key is absent or empty, so reading a value can change stored state. The constructor
 * reads each getter once for logging, which stores those defaults the first time the instance is
 * created. checkUuid in the companion validates the service UUID string before otaServiceUUID
 * hands it out.
 */
package com.lanralix.neurosdk.ota.dfu

import android.content.Context
import android.text.TextUtils
import com.realsil.sdk.core.logger.ZLogger
import java.util.UUID
import kotlin.jvm.JvmStatic

/**
 * Singleton wrapper for DFU OTA BLE configuration keys stored in SharedPreferences.
 *
 * Usage:
 *  BleSettingsHelper.initialize(context)
 *  val dfuServiceUuid = BleSettingsHelper.getInstance()?.otaServiceUUID
 *
 * Note:
 * Many getters auto-initialize their backing keys with defaults so they persist on first read.
 * Getting values sets them by default, so use with caution.
 */
class BleSettingsHelper private constructor(context: Context) : BaseSharedPrefes(context) {

    /**
     * Each getter read here runs its default-writing branch on first creation, except the two
     * cache flags, which only read.
     */
    init {
        ZLogger.v("preferredPhy:" + preferredPhy)
        ZLogger.v("getOtaServiceUUID:" + otaServiceUUID)
        ZLogger.v(
            "gatt: CharacteristicCacheValueEnabled:" + isDfuGattCharacteristicCacheValueEnabled
                    + ", RefreshCacheBeforeDiscoveryServiceEnabled:" + isDfuGattRefreshCacheBeforeDiscoveryServiceEnabled
        )
        ZLogger.v("closeGatt=" + isDfuErrorActionCloseGattEnabled)
        ZLogger.v(
            "isDfuMtuUpdateEnabled:" + isDfuPacketMtuUpdateEnabled + ",isDfuBufferCheckMtuUpdateEnabled:"
                    + isDfuBufferCheckMtuUpdateEnabled + ",bufferCheckMtuPacketSizeMechanism=" + bufferCheckMtuPacketSizeMechanism
        )
    }

    /**
     * Preferred PHY. Defaults to value 0 if unset.
     */
    val preferredPhy: Int
        get() {
            // Null and empty both count as unset: for example, an empty stored string is replaced
            // by "0" and 0 is returned. A non-numeric stored string makes toInt throw
            // NumberFormatException.
            val value = getString(KEY_DFU_BLE_PREFERRED_PHY, null)
            if (TextUtils.isEmpty(value)) {
                set(KEY_DFU_BLE_PREFERRED_PHY, "0")
                return 0
            }
            return value!!.toInt()
        }

    /**
     * OTA Service UUID as string. Defaults, persists, and validates.
     */

    val otaServiceUUID: String
        get() {
            var otaServiceUuid: String? = getString(KEY_DFU_OTA_SERVICE_UUID, null)
            // An unset value is replaced by the OTA_SERVICE default, which is stored before it is
            // validated.
            if (TextUtils.isEmpty(otaServiceUuid)) {
                otaServiceUuid = OTA_SERVICE.toString()
                set(KEY_DFU_OTA_SERVICE_UUID, otaServiceUuid)
            }
            // A stored string that fails checkUuid yields "" instead of the bad value, and the
            // stored entry itself stays unchanged.
            return if (checkUuid(otaServiceUuid!!)) otaServiceUuid else ""
        }

    val isDfuErrorActionCloseGattEnabled: Boolean
        get() {
            // contains tells an absent key apart from a stored false; when the key is absent, true
            // is written and returned.
            if (!contains(KEY_DFU_ERROR_ACTION_CLOSE_GATT)) {
                set(KEY_DFU_ERROR_ACTION_CLOSE_GATT, true)
                return true
            }
            return getBoolean(KEY_DFU_ERROR_ACTION_CLOSE_GATT, true)
        }

    /**
     * Unlike the other flags, this getter and the next never write a default; they just read false
     * when the key is absent.
     */
    val isDfuGattCharacteristicCacheValueEnabled: Boolean
        get() = getBoolean(KEY_DFU_GATT_CHARACTERISTIC_CACHE_VALUE, false)

    val isDfuGattRefreshCacheBeforeDiscoveryServiceEnabled: Boolean
        get() = getBoolean(KEY_DFU_GATT_REFRESH_CACHE_BEFORE_DISCOVERY_SERVICE, false)

    val isDfuPacketMtuUpdateEnabled: Boolean
        get() {
            if (!contains(KEY_DFU_GATT_PACKET_MTU_UPDATE)) {
                set(KEY_DFU_GATT_PACKET_MTU_UPDATE, false)
                return false
            }
            return getBoolean(KEY_DFU_GATT_PACKET_MTU_UPDATE, false)
        }

    val isDfuBufferCheckMtuUpdateEnabled: Boolean
        get() {
            if (!contains(KEY_DFU_GATT_BUFFER_CHECK_MTU_UPDATE)) {
                set(KEY_DFU_GATT_BUFFER_CHECK_MTU_UPDATE, true)
                return true
            }
            return getBoolean(KEY_DFU_GATT_BUFFER_CHECK_MTU_UPDATE, true)
        }

    val bufferCheckMtuPacketSizeMechanism: Int
        get() {
            val value = getString(KEY_DFU_GATT_BUFFER_CHECK_MTU_PACKET_SIZE_MECHANISM, null)
            // Defaults to 2, stored as the string "2", with the same empty and parse rules as
            // preferredPhy.
            if (TextUtils.isEmpty(value)) {
                set(KEY_DFU_GATT_BUFFER_CHECK_MTU_PACKET_SIZE_MECHANISM, "2")
                return 2
            }
            return value!!.toInt()
        }

    companion object {
        const val KEY_DFU_OTA_SERVICE_UUID: String = "rtk_dfu_ota_service_uuid"
        private const val KEY_DFU_BLE_PREFERRED_PHY: String = "dfu_ble_preferred_phy"
        const val KEY_DFU_ERROR_ACTION_CLOSE_GATT: String = "switch_dfu_error_action_close_gatt"
        const val KEY_DFU_GATT_CHARACTERISTIC_CACHE_VALUE: String =
            "switch_dfu_config_gatt_characteristic_cache_value"
        const val KEY_DFU_GATT_REFRESH_CACHE_BEFORE_DISCOVERY_SERVICE: String =
            "KEY_DFU_GATT_REFRESH_CACHE_BEFORE_DISCOVERY_SERVICE"

        private const val KEY_DFU_GATT_PACKET_MTU_UPDATE =
            "KEY_DFU_GATT_PACKET_MTU_UPDATE"
        private const val KEY_DFU_GATT_BUFFER_CHECK_MTU_UPDATE =
            "KEY_DFU_GATT_BUFFER_CHECK_MTU_UPDATE"
        private const val KEY_DFU_GATT_BUFFER_CHECK_MTU_PACKET_SIZE_MECHANISM =
            "KEY_DFU_GATT_BUFFER_CHECK_MTU_PACKET_SIZE_MECHANISM"

        private val OTA_SERVICE = UUID.fromString("0000d0ff-3c17-d293-8e48-14fe2e4da212")

        @Volatile
        private var sInstance: BleSettingsHelper? = null

        fun initialize(context: Context) {
            // Double-checked locking: the lock is taken only while the instance is still null, and
            // the inner check stops two racing threads from both constructing it. Later calls do
            // nothing, even with a different context, and only the application context is kept.
            if (sInstance == null) {
                synchronized(BleSettingsHelper::class.java) {
                    if (sInstance == null) {
                        sInstance = BleSettingsHelper(context.applicationContext)
                    }
                }
            }
        }

        @JvmStatic
        fun getInstance(): BleSettingsHelper? {
            // Returns null, and logs a warning, until initialize has run, so callers must handle
            // null.
            if (sInstance == null) {
                ZLogger.w("not initialized, please call BleSettingsHelper.initialize(Context context) first")
            }
            return sInstance
        }

        fun checkUuid(uuid: String): Boolean {
            // Empty input skips both checks and returns false.
            if (!TextUtils.isEmpty(uuid)) {
                // Regex.matches needs the whole string to match the 8-4-4-4-12 shape, but \w also
                // admits non-hex letters and underscores, which UUID.fromString then rejects.
                val uuidPattern = Regex("(\\w{8}(-\\w{4}){3}-\\w{12}?)")
                if (uuidPattern.matches(uuid)) {
                    try {
                        // For example, "zzzzzzzz-zzzz-zzzz-zzzz-zzzzzzzzzzzz" passes the regex,
                        // but this call throws, the stack trace is printed and false is returned.
                        UUID.fromString(uuid)
                        return true
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            return false
        }
    }
}
