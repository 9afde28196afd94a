/*
 * Extension that copies the flow-control enabled flag, interval and interval unit from
 * SettingsHelper into a DfuConfig.
 */
@file:JvmName("SettingsHelperKt")

package com.realsil.sdk.dfu.support.settings

import com.realsil.sdk.dfu.model.DfuConfig

fun DfuConfig.flowControl(){
    this.setFlowControlEnabled(SettingsHelper.instance!!.isDfuFlowControlEnabled)
    this.setFlowControlInterval(SettingsHelper.instance!!.dfuFlowControlInterval)
    this.setFlowControlIntervalUnit(SettingsHelper.instance!!.dfuFlowControlIntervalUnit)
}
