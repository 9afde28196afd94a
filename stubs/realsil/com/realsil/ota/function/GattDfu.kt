// Stand-in for the outside DFU library (no registry serves it): its GATT DFU. It connects to the band
// it is given, hands the band's info to the OtaViewModel, starts the OTA process when the band is
// ready, and reports to OTAFileManager (progress 521 / done 258, events 4098 error / 8193 aborted),
// leaving the processing state at the end so that a next stage can start.
package com.realsil.ota.function

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.lanralix.neurosdk.ota.OTAFileManager
import com.lanralix.neurosdk.ota.dfu.BaseBluetoothDfu
import com.realsil.sdk.dfu.model.OtaDeviceInfo
import com.realsil.sdk.dfu.utils.BluetoothDfuAdapter
import com.realsil.sdk.dfu.utils.DfuAdapter

open class GattDfu(context: Context) : BaseBluetoothDfu<BluetoothDfuAdapter>(context), BluetoothDfuAdapter.Callback {
    private val appContext = context.applicationContext

    override fun onCreate() {
        super.onCreate()
        initialize()
    }

    override fun initialize() {
        if (mDfuAdapter == null) {
            mDfuAdapter = BluetoothDfuAdapter(appContext, this)
        }
    }

    override fun getDfuAdapter(): BluetoothDfuAdapter? {
        return mDfuAdapter
    }

    override fun connectRemoteDevice(remoteDevice: BluetoothDevice, autoConnect: Boolean) {
        initialize()
        mSelectedDevice = remoteDevice
        notifyProcessStateChanged(STATE_DEVICE_CONNECTING)
        mDfuAdapter!!.connectDevice(remoteDevice, autoConnect)
    }

    override fun onDeviceReady(info: OtaDeviceInfo) {
        notifyProcessStateChanged(STATE_DEVICE_PREPARED)
        // BaseDfu selects the work mode and calls onDfuReadyForStart.
        otaViewModel.setOtaDeviceInfo(info)
    }

    override fun onDfuReadyForStart() {
        startOtaProcess()
        if (mState == STATE_OTA_ERROR) {
            onEvent(DfuAdapter.EVENT_ERROR)
        }
    }

    override fun onProgressChanged(state: Int, percent: Int) {
        if (state == DfuAdapter.PROGRESS_DONE) {
            notifyProcessStateChanged(STATE_OTA_SUCCESS)
        }
        OTAFileManager.getInstance().onDfuProgressChanged(state, percent)
    }

    override fun onEvent(event: Int) {
        notifyProcessStateChanged(if (event == DfuAdapter.EVENT_ABORTED) STATE_ABORTED else STATE_OTA_ERROR)
        OTAFileManager.getInstance().onDfuEvent(event)
    }
}
