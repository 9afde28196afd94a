/*
 * Runs a firmware update over GATT by extending GattDfu: the caller sets a firmware file path,
 * then connects to a device. The companion's initializeRtkLib sets up the Realtek SDK and the four
 * settings singletons. It must run before any of those helpers' getInstance results are used.
 */
package com.lanralix.neurosdk.ota.dfu

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.util.Log
import com.realsil.ota.function.GattDfu
import com.realsil.sdk.core.RtkConfigure
import com.realsil.sdk.core.RtkCore
import com.realsil.sdk.core.bluetooth.RtkBluetoothManager
import com.realsil.sdk.core.logger.ZLogger
import com.realsil.sdk.dfu.RtkDfu
import com.realsil.sdk.dfu.support.settings.SettingsHelper

internal class DFUMain(private var context: Context) : GattDfu(context) {

    init {
        // Calls GattDfu's onCreate during construction, so callers do not call it themselves.
        onCreate()
    }

    fun setFwareFilePath(path: String): Boolean {
        selectFilePath(path)

        refreshBinInfo(true)

        // Always returns true, so whether selecting and parsing the file worked is not reported
        // here.
        return true
    }

    fun selectFwareAndStart(device: BluetoothDevice) {
        connectRemoteDevice(device, false)
    }

    companion object {
        fun initializeRtkLib(appContext: Context) {
            ZLogger.v(true, "processAppName=" + "NeuroSDK")
            // With DEBUG false, both debugEnabled and printLog are switched off, and RtkDfu is
            // initialized with the same flag.
            val DEBUG = false
            val config = RtkConfigure.Builder()
                .debugEnabled(DEBUG)
                .printLog(DEBUG)
                .logTag("OTA")
                .globalLogLevel(Log.DEBUG)
                .build()
            // RtkCore is configured first and the settings singletons last.
            // BleSettingsHelper.initialize must come before DfuConfig.overGatt, which dereferences
            // its instance.
            RtkCore.initialize(appContext, config)
            RtkBluetoothManager.initial(appContext)
            RtkDfu.initialize(appContext, DEBUG)
            FunctionSettingsHelper.initialize(appContext)
            SettingsHelper.initialize(appContext)
            BinParametersSettingsHelper.initialize(appContext)
            BleSettingsHelper.initialize(appContext)
        }
    }
}
