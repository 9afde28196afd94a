/*
 * Keeps general DFU options in shared preferences, behind one instance that initialize creates and
 * getInstance returns: a file type filter, a progress display mode and several on/off switches.
 * Each getter writes its default when the key is absent or empty, so reading can change stored
 * state. The constructor reads each getter for logging, which stores every default on first
 * creation. The progress mode is stored as a numeric string that corresponds to the two
 * PROGRESS_TYPE fields.
 */
package com.lanralix.neurosdk.ota.dfu

import android.content.Context
import android.text.TextUtils
import com.realsil.sdk.core.logger.ZLogger

/**
 * Singleton wrapper for DFU OTA function configuration keys stored in SharedPreferences.
 *
 * Usage:
 *  FunctionSettingsHelper.initialize(context)
 *  val selectFileType = FunctionSettingsHelper.getInstance()?.selectFileType
 *
 * Note:
 * Many getters auto-initialize their backing keys with defaults so they persist on first read.
 * Getting values sets them by default, so use with caution.
 */
class FunctionSettingsHelper private constructor(context: Context) : BaseSharedPrefes(context) {

    /**
     * Value 0, written as the default progress type; its setter is private and nothing in this
     * class changes it.
     */
    var PROGRESS_TYPE_OVERALL: Int = 0
        private set
    /**
     * The other progress type value; progressType returns it only if "1" was stored.
     */
    val PROGRESS_TYPE_SEPARATE: Int = 1

    init {
        ZLogger.v("isWorkModePrompt:" + isWorkModePromptEnabled())
        ZLogger.v("isDfuBankLink:" + isDfuBankLinkEnabled + ", isDfuSuccessHint:" + isDfuSuccessHintEnabled)
        ZLogger.v("selectFileType:" + selectFileType + ",  progressType:" + progressType)
        ZLogger.v("isDfuImageFeatureCheckEnabled:" + isDfuImageFeatureCheckEnabled)
        ZLogger.v("isScannerFilterEnabled:" + isScannerFilterEnabled)
    }

    /**
     * A function rather than a property, unlike the other flags, but with the same rule: when the
     * key is absent, false is written and returned.
     */
    fun isWorkModePromptEnabled(): Boolean {
        if (!contains(KEY_WORK_MODE_PROMPT)) {
            set(KEY_WORK_MODE_PROMPT, false)
            return false
        }
        return getBoolean(KEY_WORK_MODE_PROMPT, false)
    }

    val isDfuBankLinkEnabled: Boolean
        get() {
            if (!contains(KEY_BANK_LINK)) {
                set(KEY_BANK_LINK, false)
                return false
            }
            return getBoolean(KEY_BANK_LINK, false)
        }

    val isDfuImageFeatureCheckEnabled: Boolean
        get() {
            if (!contains(KEY_DFU_IMAGE_FEATURE_CHECK)) {
                set(KEY_DFU_IMAGE_FEATURE_CHECK, false)
                return false
            }
            return getBoolean(KEY_DFU_IMAGE_FEATURE_CHECK, false)
        }

    val isDfuSuccessHintEnabled: Boolean
        get() {
            if (!contains(KEY_DFU_SUCCESS_HINT)) {
                set(KEY_DFU_SUCCESS_HINT, false)
                return false
            }
            return getBoolean(KEY_DFU_SUCCESS_HINT, false)
        }

    val selectFileType: String
        get() {
            val types = getString(KEY_RTK_SELECT_FILE_TYPE, null)
            if (TextUtils.isEmpty(types)) {
                set(KEY_RTK_SELECT_FILE_TYPE, "*/*")
                return "*/*"
            }
            return types!!
        }

    val progressType: Int
        get() {
            val type = getString(KEY_RTK_PROGRESS_TYPE, null)
            // The default stores "0" from PROGRESS_TYPE_OVERALL. A stored "1" yields 1, and a
            // non-numeric string makes toInt throw NumberFormatException.
            if (TextUtils.isEmpty(type)) {
                set(KEY_RTK_PROGRESS_TYPE, PROGRESS_TYPE_OVERALL.toString())
                return PROGRESS_TYPE_OVERALL
            }
            return type!!.toInt()
        }

    val isScannerFilterEnabled: Boolean
        get() {
            if (!contains(KEY_DFU_SCAN_FILTER_ENABLED)) {
                set(KEY_DFU_SCAN_FILTER_ENABLED, false)
                return false
            }
            return getBoolean(KEY_DFU_SCAN_FILTER_ENABLED, false)
        }

    companion object {
        private const val KEY_WORK_MODE_PROMPT = "switch_dfu_work_mode_prompt"
        private const val KEY_BANK_LINK = "switch_dfu_backlink"

        private const val KEY_DFU_IMAGE_FEATURE_CHECK = "switch_dfu_image_feature_check"

        private const val KEY_DFU_SUCCESS_HINT = "switch_dfu_success_hint"

        private const val KEY_RTK_SELECT_FILE_TYPE = "rtk_select_file_type"

        private const val KEY_RTK_PROGRESS_TYPE = "rtk_progress_type"

        private const val KEY_DFU_SCAN_FILTER_ENABLED = "KEY_DFU_SCAN_FILTER_ENABLED"


        @Volatile
        private var sInstance: FunctionSettingsHelper? = null

        /**
         * Only the first call constructs the instance, keeping the application context; later
         * calls do nothing.
         */
        fun initialize(context: Context) {
            if (sInstance == null) {
                synchronized(FunctionSettingsHelper::class.java) {
                    if (sInstance == null) {
                        sInstance = FunctionSettingsHelper(context.applicationContext)
                    }
                }
            }
        }

        fun getInstance(): FunctionSettingsHelper? {
            if (sInstance == null) {
                ZLogger.w("not initialized, please call initialize(Context context) first")
            }
            return sInstance
        }
    }
}
