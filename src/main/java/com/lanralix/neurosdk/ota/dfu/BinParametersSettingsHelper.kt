/*
 * Reads firmware-file settings for DFU through BaseSharedPrefes: the file suffix, the storage
 * location and the filter and sort switches. The class is a process-wide singleton that is created
 * once by initialize from the application context. Until then getInstance logs a warning and
 * returns null. The suffix and location getters write a default back when the stored value is
 * empty, so the first read also persists it.
 */
package com.lanralix.neurosdk.ota.dfu

import android.content.Context
import android.text.TextUtils
import com.realsil.sdk.core.logger.ZLogger
import kotlin.jvm.JvmStatic

class BinParametersSettingsHelper private constructor(
    context: Context
) : BaseSharedPrefes(context) {
    /**
     * Reading the getters here can already store the default suffix and location while the object
     * is being built.
     */
    init {
        ZLogger.v("fileSuffix:$fileSuffix")
        ZLogger.v(
            "fileLocation:" + fileLocation + ", filter:" + isFileFilterEnabled + ",sort:" +
                    isFileSortEnabled
        )
    }

    /**
     * An empty or missing value becomes "bin", which is saved and then returned.
     */
    val fileSuffix: String
        get() {
            var value = getString(KEY_DFU_FILE_SUFFIX, null)
            if (TextUtils.isEmpty(value)) {
                value = "bin"
                set(KEY_DFU_FILE_SUFFIX, value)
            }
            return checkNotNull(value)
        }

    /**
     * Kept as a string. An empty value stores "0" and returns 0, "2" returns 2, and non-numeric
     * text makes parseInt throw NumberFormatException.
     */
    val fileLocation: Int
        get() {
            val value = getString(
                KEY_RTK_FILE_LOCATION, null
            )
            if (TextUtils.isEmpty(value)) {
                set(KEY_RTK_FILE_LOCATION, "0")
                return 0
            }
            return Integer.parseInt(value)
        }

    val isFileFilterEnabled: Boolean
        get() = getBoolean(KEY_DFU_BIN_FILTER_ENABLED, false)

    val isFileSortEnabled: Boolean
        get() = getBoolean(KEY_DFU_BIN_SORT_ENABLED, false)

    companion object {
        const val PREF_MASK: Int = 0x00
        const val PREF_DFU: Int = 0x01
        const val PREF_DFU_DEV: Int = 0x02
        const val PREF_KEY_BIN_PARAMETERS: Int = 0x200

        private const val KEY_RTK_FILE_LOCATION = "rtk_file_location"

        const val KEY_DFU_FILE_SUFFIX: String = "rtk_dfu_file_suffix"
        private const val KEY_DFU_BIN_FILTER_ENABLED = "switch_dfu_bin_filter_enabled"
        private const val KEY_DFU_BIN_SORT_ENABLED = "switch_dfu_bin_sort_enabled"

        @Volatile
        private var sInstance: BinParametersSettingsHelper? = null

        // Double-checked locking on the volatile field builds at most one instance. Later calls,
        // even with another Context, do nothing.
        fun initialize(context: Context) {
            if (sInstance == null) {
                synchronized(BinParametersSettingsHelper::class.java) {
                    if (sInstance == null) {
                        sInstance = BinParametersSettingsHelper(
                            context.applicationContext
                        )
                    }
                }
            }
        }

        @JvmStatic
        fun getInstance(): BinParametersSettingsHelper? {
            if (sInstance == null) {
                ZLogger.w(
                    "not initialized, please call initialize(Context context) first"
                )
            }
            return sInstance
        }
    }
}
