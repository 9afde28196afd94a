/*
 * Holds the over-the-air update state: target device info, image file path and parsed bin info,
 * plus a snapshot of the DFU check settings read from SettingsHelper. Setting a new device or file
 * path first clears the bin info and then notifies the listener. This keeps a bin chosen for the
 * previous target from lingering. updateBinFilters compares the snapshot with the current
 * settings, reports whether filtering changed, and refreshes the snapshot.
 */
package com.realsil.sdk.dfu.support

import android.text.TextUtils
import com.lanralix.neurosdk.ota.dfu.IOtaViewModelListener
import com.realsil.sdk.core.logger.ZLogger
import com.realsil.sdk.dfu.model.BinInfo
import com.realsil.sdk.dfu.model.OtaDeviceInfo
import com.realsil.sdk.dfu.support.settings.SettingsHelper

class OtaViewModel {
    /**
     * These three values are captured at construction, which needs SettingsHelper.instance to be
     * non-null by then; updateBinFilters later diffs them against live settings.
     */
    var chipTypeCheckEnabled: Boolean
        = SettingsHelper.instance!!.isDfuChipTypeCheckEnabled
    var versionCheckEnabled: Boolean
        = SettingsHelper.instance!!.isDfuVersionCheckEnabled
    var versionCheckMode = SettingsHelper.instance!!.dfuVersionCheckMode
    var deviceInfo: OtaDeviceInfo? = null
    var filePath: String? = null
    var binInfo: BinInfo? = null
    var listener: IOtaViewModelListener? = null

    fun setOtaViewModelListener(modelListener: IOtaViewModelListener?) {
        listener = modelListener
    }

    /**
     * True only when both device info and bin info are set.
     */
    val isOtaAllowed: Boolean
        get() {
            if (getOtaDeviceInfo() == null) {
                return false
            }
            return if (getOtaBinInfo() == null) {
                false
            } else true
        }

    /**
     * update bin filters
     * @return need force refresh or not
     */
    fun updateBinFilters(): Boolean {
        // Example: switching chip-type check on returns true; changing the version check mode
        // while version check is off returns false, since the mode then has no effect.
        var needForceRefresh = false
        if (chipTypeCheckEnabled != SettingsHelper.instance!!.isDfuChipTypeCheckEnabled ||
            versionCheckEnabled != SettingsHelper.instance!!.isDfuVersionCheckEnabled
        ) {
            needForceRefresh = true
        } else if (SettingsHelper.instance!!.isDfuVersionCheckEnabled &&
            versionCheckMode != SettingsHelper.instance!!.dfuVersionCheckMode
        ) {
            needForceRefresh = true
        }
        // The snapshot is refreshed on every call, so the next call only reports newer changes.
        chipTypeCheckEnabled = SettingsHelper.instance!!.isDfuChipTypeCheckEnabled
        versionCheckEnabled = SettingsHelper.instance!!.isDfuVersionCheckEnabled
        versionCheckMode = SettingsHelper.instance!!.dfuVersionCheckMode
        return needForceRefresh
    }

    fun getOtaFilePath(): String? {
        // Never returns null; a null path is reported as an empty string.
        return filePath ?: ""
    }

    fun setOtaFilePath(path: String?) {
        ZLogger.v("setOtaFilePath:$path")
        // Clearing first means the listener receives onBinInfoChange before onFilePathChange.
        setOtaBinInfo(null)
        filePath = path
        listener?.onFilePathChange()
    }

    fun getOtaDeviceInfo(): OtaDeviceInfo? {
        return deviceInfo
    }

    fun setOtaDeviceInfo(deviceInfo: OtaDeviceInfo?) {
        deviceInfo?.let { ZLogger.v(it.toString()) }
        setOtaBinInfo(null)
        this.deviceInfo = deviceInfo
        listener?.onDeviceInfoChange()
    }

    fun getOtaBinInfo(): BinInfo? {
        return binInfo
    }

    val isBinFileLoaded: Boolean
        get() {
            // The local copy allows a smart cast on the mutable property.
            val binInfo = this.binInfo
            return if (binInfo == null) {
                false
            } else !TextUtils.isEmpty(binInfo.path)
        }

    fun setOtaBinInfo(binInfo: BinInfo?) {
        binInfo?.let { ZLogger.v(it.toString()) }
        this.binInfo = binInfo
        listener?.onBinInfoChange()
    }

    companion object
}
