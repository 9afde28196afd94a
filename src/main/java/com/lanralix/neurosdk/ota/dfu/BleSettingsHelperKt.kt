/*
 * Adds an extension that copies four of the stored BLE settings into a GattConfig and attaches it
 * to a DfuConfig.
 */
@file:JvmName("BleSettingsHelperKt")

package com.lanralix.neurosdk.ota.dfu

import com.realsil.sdk.dfu.gatt.GattConfig
import com.realsil.sdk.dfu.model.DfuConfig

fun DfuConfig.overGatt() {
    // Throws NullPointerException if BleSettingsHelper.initialize has not run, and reading the
    // settings below may store their defaults.
    val bleSettingsHelper = BleSettingsHelper.getInstance()!!

    val gattConfig =
        GattConfig.Builder()
            .refreshCache(bleSettingsHelper.isDfuGattRefreshCacheBeforeDiscoveryServiceEnabled)
            .otaServiceUuid(bleSettingsHelper.otaServiceUUID)
            .phy(bleSettingsHelper.preferredPhy)
            .characteristicCacheValueEnabled(bleSettingsHelper.isDfuGattCharacteristicCacheValueEnabled)
            .build()

    this.setGattConfig(gattConfig)
}
