/*
 * Drives an over-the-air firmware update of one selected Bluetooth device through a DFU adapter
 * that a subclass supplies by overriding getDfuAdapter. A scanner callback and an ACL connection
 * callback watch for the selected device. Seeing it in a scan can reconnect it, and its link
 * coming up while no update runs calls notifyBankLink. State changes are stored in mState and
 * handed to a main-looper Handler that calls refresh, so those refreshes run on the main thread.
 * startOtaProcess marks the update as running, sets the address and runs configureDevOps. That
 * copies the settings helpers, plus the filter and sort arrays last set by checkFileContent and
 * sortSubFiles, into the DFU config before the adapter starts.
 */
package com.lanralix.neurosdk.ota.dfu

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.lanralix.neurosdk.neyrox.NeyroxLog
import com.realsil.sdk.core.bluetooth.GlobalGatt
import com.realsil.sdk.core.bluetooth.RtkBluetoothManager
import com.realsil.sdk.core.bluetooth.RtkBluetoothManagerCallback
import com.realsil.sdk.core.bluetooth.compat.BluetoothUuidCompat
import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice
import com.realsil.sdk.core.bluetooth.scanner.ScannerCallback
import com.realsil.sdk.core.bluetooth.scanner.SpecScanRecord
import com.realsil.sdk.core.logger.ZLogger
import com.realsil.sdk.core.utility.DataConverter
import com.realsil.sdk.dfu.exception.LoadFileException
import com.realsil.sdk.dfu.image.BinIndicator
import com.realsil.sdk.dfu.model.BinInfo
import com.realsil.sdk.dfu.model.BinParameters
import com.realsil.sdk.dfu.model.DfuQcConfig
import com.realsil.sdk.dfu.model.FileTypeInfo
import com.realsil.sdk.dfu.model.OtaModeInfo
import com.realsil.sdk.dfu.support.settings.SettingsHelper
import com.realsil.sdk.dfu.support.settings.flowControl
import com.realsil.sdk.dfu.utils.BluetoothDfuAdapter
import java.util.Locale

/**
 * Base class for OTA updates of a Bluetooth device through a Realtek DFU adapter.
 */
abstract class BaseBluetoothDfu<T : BluetoothDfuAdapter?>(context: Context?) : BaseDfu(context),
    IOtaListener {
    private var context: Context? = null

    /**
     * Process state as a bit set. isOtaProcessing tests it, and within this class it is assigned
     * only in notifyProcessStateChanged.
     */
    protected var mState = 0

    /**
     * Assigned in the init block, so it is ready once construction finishes.
     */
    protected lateinit var mHandle: Handler

    /**
     * Aborted and closed in onDestroy when non-null; startOtaProcess and selectWorkMode call
     * getDfuAdapter() instead of reading this field.
     */
    protected var mDfuAdapter: T? = null

    protected var mProcessState = STATE_INIT

    /**
     * 选中进行OTA的设备
     */
    protected var mSelectedDevice: BluetoothDevice? = null

    /**
     * Monitor whose waiters are woken by notifyScanLock when the selected device is seen or the
     * scan state changes.
     */
    private val mScanLock = Object()

    /**
     * Logs old and new states as four hex digits, e.g. "0x0400 >> 0x0802" when a processing update
     * fails. It stores the new state, then passes MSG_PROCESS_STATE_CHANGED with mHandle to
     * sendMessage; the handler case for that message calls refresh.
     */
    protected fun notifyProcessStateChanged(state: Int) {
        ZLogger.v(String.format(Locale.US, "mstate= 0x%04X >> 0x%04X", mState, state))
        mState = state
        sendMessage(mHandle, MSG_PROCESS_STATE_CHANGED)
    }

    override fun isOtaProcessing(): Boolean {
        // Parsed as (mState and STATE_OTA_PROCESSING) == STATE_OTA_PROCESSING, because infix calls
        // bind tighter than ==. 0x0400 gives true, while STATE_OTA_ERROR (0x0802) and
        // STATE_OTA_BANKLINK_PROCESSING (0x0803) give false because bit 10 is clear in both.
        return mState and BaseBluetoothDfu.STATE_OTA_PROCESSING == BaseBluetoothDfu.STATE_OTA_PROCESSING
    }

    /**
     * notifyAll must be called while holding the monitor, hence the synchronized block; any
     * exception is logged rather than thrown back into a scanner or connection callback.
     */
    protected fun notifyScanLock() {
        synchronized(mScanLock) {
            try {
                mScanLock.notifyAll()
            } catch (e: Exception) {
                ZLogger.w(e.toString())
            }
        }
    }

    protected var mScannerCallback: ScannerCallback = object : ScannerCallback() {
        // Matches the selected device by address string, so a different BluetoothDevice object for
        // the same hardware still counts.
        override fun onNewDevice(newDevice: ExtendedBluetoothDevice) {
            super.onNewDevice(newDevice)
            val device = newDevice.device
            if (device != null && mSelectedDevice != null) {
                if (device.address == mSelectedDevice!!.address) {
                    // The !! throws if no settings instance is available.
                    val functionSettingsHelper = FunctionSettingsHelper.getInstance()!!
                    // Reconnect the selected device when bank link is enabled and no OTA is running
                    if (functionSettingsHelper.isDfuBankLinkEnabled && !isOtaProcessing()) {
                        connectRemoteDevice(device, false)
                    }
                    // Waiters are woken whenever the selected device is seen, whether or not a
                    // reconnect was started.
                    notifyScanLock()
                }
            }
        }

        override fun onScanStateChanged(state: Int) {
            super.onScanStateChanged(state)
            // Every scan state change wakes waiters, so a stopped scan does not leave them
            // blocked.
            notifyScanLock()
        }
    }

    /**
     * 选中设备的ACL连接状态变化时触发bank link。
     */
    private val mBluetoothManagerCallback: RtkBluetoothManagerCallback =
        object : RtkBluetoothManagerCallback() {
            override fun onBleAclConnectionStateChanged(device: BluetoothDevice, state: Boolean) {
                super.onBleAclConnectionStateChanged(device, state)
                // BluetoothDevice equality compares hardware addresses.
                if (device == mSelectedDevice) {
                    ZLogger.v(String.format(
                        "onBleAclConnectionStateChanged(%b), isOtaProcessing=%b",
                        state,
                        isOtaProcessing()
                    ))
                    // 设备连接成功以后，开始进入替换处理。
                    if (!isOtaProcessing() && state) {
                        // Runs only when the link comes up (state true) and the processing bit is
                        // clear. A connection that appears during a running update does not
                        // trigger bank link.
                        notifyBankLink()
                    }
                }
            }

            // Counterpart for the classic ACL link, with the same connect-only, not-processing
            // rule.
            override fun onAclConnectionStateChanged(device: BluetoothDevice, state: Boolean) {
                super.onAclConnectionStateChanged(device, state)
                if (device == mSelectedDevice) {
                    ZLogger.v(String.format(
                        "onAclConnectionStateChanged(%b), isOtaProcessing=%b",
                        state,
                        isOtaProcessing()
                    ))
                    // 设备连接成功以后，开始进入替换处理。
                    if (!isOtaProcessing() && state) {
                        notifyBankLink()
                    }
                }
            }
        }

    /**
     * Yields "name / address" for the selected device. It returns an empty string when no device
     * is selected or when reading the name or address throws.
     */
    protected fun formattedDeviceInfo(): String {
        if (null == mSelectedDevice) return ""
        try {
            return String.format(
                "%s / %s",
                mSelectedDevice!!.name,
                mSelectedDevice!!.address
            )
        } catch (e: Exception) {
            ZLogger.w(e.toString())
            return ""
        }
    }

    /**
     * Default is null; startOtaProcess and selectWorkMode apply !! to the result, so those calls
     * throw unless a subclass overrides this.
     */
    open fun getDfuAdapter(): T? {
        return null
    }

    init {
        this.context = context
        // Runs on the main looper and returns true to mark every message as handled. Codes other
        // than the two cases, such as MSG_TARGET_INFO_CHANGED and MSG_TARGET_ERROR, do nothing
        // here.
        mHandle = Handler(Looper.getMainLooper(), Handler.Callback { msg ->
            when (msg.what) {
                MSG_CONNECTING_DEVICE -> {
                    if (mSelectedDevice != null) {
                        NeyroxLog.log("Dfu: MSG_CONNECTING_DEVICE")
                    }
                    // refresh runs even with no selected device; only the log line depends on the
                    // selection.
                    refresh()
                }

                MSG_PROCESS_STATE_CHANGED -> {
                    NeyroxLog.log("Dfu: MSG_PROCESS_STATE_CHANGED")
                    refresh()
                }

                else -> {}
            }
            true
        })
    }

    override fun onCreate() {
        super.onCreate()
        // 注册蓝牙连接状态回调
        RtkBluetoothManager.getInstance().addManagerCallback(mBluetoothManagerCallback)
    }

    open fun onResume() {
        // 更新过滤标记
        refresh(otaViewModel.updateBinFilters())
    }

    open fun onDestroy() {
        if (null != mDfuAdapter) {
            // Abort comes before close so a running procedure is stopped before the adapter is
            // released.
            mDfuAdapter!!.abort()
            mDfuAdapter!!.close()
        }
        // The ACL callback registered in onCreate goes with this instance.
        RtkBluetoothManager.getInstance().removeManagerCallback(mBluetoothManagerCallback)
    }

    fun onBackPressed() {}

    /**
     * Does nothing unless sorting is enabled. On a load failure, a non-OK status or zero supported
     * content types, it resets mFileSortReference to a fresh copy of SORT_REFERENCE_ALL. With
     * exactly one type, it copies ALL and updates that type's bit with 254. With two or more, it
     * leaves the previous array in place.
     */
    protected fun sortSubFiles() {
        val binParametersSettingsHelper = BinParametersSettingsHelper.getInstance()!!
        if (!binParametersSettingsHelper.isFileSortEnabled) {
            return
        }
        //获取bin文件的类型
        var binInfo: BinInfo? = null
        try {
            binInfo = loadBinInfo(false)
        } catch (e: LoadFileException) {
            ZLogger.w(e.toString())
            // copyOf gives updateSortReference a private array instead of the shared constant.
            mFileSortReference = BinParameters.SORT_REFERENCE_ALL.copyOf()
            return
        }
        if (binInfo != null && binInfo.status == BinInfo.STATUS_OK) {
            val infos: List<*>? =
                BluetoothDfuAdapter.getSupportedFileContents(binInfo)
            // The !! throws if the adapter returns a null list.
            ZLogger.v("fileContentTypeInfos.size()=" + infos!!.size)
            if (infos.size <= 0) {
                mFileSortReference = BinParameters.SORT_REFERENCE_ALL.copyOf()
            } else if (infos.size == 1) {
                //flash deviceImage
                val fileContentTypeInfo = infos[0] as FileTypeInfo
                mFileSortReference = BinParameters.SORT_REFERENCE_ALL.copyOf()
                BinIndicator.updateSortReference(
                    mFileSortReference,
                    fileContentTypeInfo.bitNumber, 254
                )
            }
        } else {
            mFileSortReference = BinParameters.SORT_REFERENCE_ALL.copyOf()
        }
    }

    /**
     * Does nothing unless filtering is enabled. Zero supported types resets mFileFilterIndicator
     * to a copy of FILTER_INDICATOR_ALL. Exactly one type copies ALL and sets that type's bit to
     * true. A load failure, a non-OK status or two or more types leave the previous indicator
     * unchanged.
     */
    protected fun checkFileContent() {
        val binParametersSettingsHelper = BinParametersSettingsHelper.getInstance()!!
        if (!binParametersSettingsHelper.isFileFilterEnabled) {
            return
        }
        //获取bin文件的类型
        var binInfo: BinInfo? = null
        try {
            binInfo = loadBinInfo(false)
        } catch (e: LoadFileException) {
            ZLogger.w(e.toString())
            return
        }
        if (binInfo != null && binInfo.status == BinInfo.STATUS_OK) {
            val infos: List<*>? =
                BluetoothDfuAdapter.getSupportedFileContents(binInfo)
            if (infos!!.size <= 0) {
                mFileFilterIndicator = BinParameters.FILTER_INDICATOR_ALL.copyOf()
            } else if (infos.size == 1) {
                //flash deviceImage
                // 激活需要的通道，其他通道默认禁止
                val fileContentTypeInfo = infos[0] as FileTypeInfo
                mFileFilterIndicator = BinParameters.FILTER_INDICATOR_ALL.copyOf()
                BinIndicator.updateFilterIndicator(
                    mFileFilterIndicator, fileContentTypeInfo.bitNumber, true
                )
            }
        }
    }

    /**
     * Connects the scanned device, as HID when its scan record advertises HOGP.
     */
    fun onBtScannerCallback(device: BluetoothDevice, scanRecord: SpecScanRecord?) {
        // 监测设备的扫描关键字相关信息
        if (null != scanRecord) {
            // The local name comes from the scan record. Without a record it is set to null, so an
            // earlier device's name is not carried over.
            getDfuConfig().setLocalName(scanRecord.deviceName)
            var hidsPaired = false
            if (null != scanRecord.serviceUuids) {
                // 与之匹配的设备种类
                hidsPaired = scanRecord.serviceUuids.contains(BluetoothUuidCompat.HOGP)
            }
            connectRemoteDevice(device, hidsPaired)
        } else {
            getDfuConfig().setLocalName(null)
            connectRemoteDevice(device, false)
        }
    }

    /**
     * Reads every setting anew on each call, so changes made between updates apply at the next
     * startOtaProcess. It also uses mFileFilterIndicator and mFileSortReference as last set by
     * checkFileContent and sortSubFiles.
     */
    protected open fun configureDevOps() {
        val dfuConfig = getDfuConfig()
        val binParameters = BinParameters.Builder()
            .filePath(otaViewModel.getOtaFilePath())
            .suffix(
                BinParametersSettingsHelper.getInstance()!!.fileSuffix
            )
            .storageType(
                BinParametersSettingsHelper.getInstance()!!.fileLocation
            )
            .filter(
                BinParametersSettingsHelper.getInstance()!!.isFileFilterEnabled,
                mFileFilterIndicator
            )
            .sort(
                BinParametersSettingsHelper.getInstance()!!.isFileSortEnabled,
                mFileSortReference
            )
            .build()
        dfuConfig.setBinParameters(binParameters)
        // Each numbered error or complete action is explicitly added or removed, so a setting
        // turned off since an earlier run is also cleared from the reused config.
        if (SettingsHelper.getInstance()!!.isDfuErrorActionRefreshDeviceEnabled) {
            getDfuConfig()
                .addErrorAction(2)
        } else {
            getDfuConfig()
                .removeErrorAction(2)
        }
        if (BleSettingsHelper.getInstance()!!.isDfuErrorActionCloseGattEnabled) {
            getDfuConfig()
                .addErrorAction(4)
            // CLOSE_GATT_ENABLED is a static flag, so this choice applies process-wide rather than
            // only to this config.
            GlobalGatt.CLOSE_GATT_ENABLED = true
        } else {
            getDfuConfig()
                .removeErrorAction(4)
            GlobalGatt.CLOSE_GATT_ENABLED = false
        }
        val aesKey = SettingsHelper.getInstance()!!.getDfuAesKey()
        // TextUtils.isEmpty is true for null or empty, in which case any secret key already in the
        // config is left as it was.
        if (!TextUtils.isEmpty(aesKey)) {
            getDfuConfig().setSecretKey(DataConverter.hex2Bytes(aesKey))
        }
        getDfuConfig().setBreakpointResumeEnabled(
            SettingsHelper.getInstance()!!.isDfuBreakpointResumeEnabled()
        )
        getDfuConfig().setAutomaticActiveEnabled(
            SettingsHelper.getInstance()!!.isDfuAutomaticActiveEnabled()
        )
        getDfuConfig().setBatteryCheckEnabled(
            SettingsHelper.getInstance()!!.isDfuBatteryCheckEnabled()
        )
        getDfuConfig().setLowBatteryThreshold(
            SettingsHelper.getInstance()!!.getDfuLowBatteryThreshold()
        )
        getDfuConfig().setBatteryLevelFormat(
            SettingsHelper.getInstance()!!.getDfuBatteryLevelFormat()
        )
        getDfuConfig().setVersionCheckEnabled(
            SettingsHelper.getInstance()!!.isDfuVersionCheckEnabled()
        )
        getDfuConfig().setVersionCheckMode(
            SettingsHelper.getInstance()!!.getDfuVersionCheckMode()
        )
        getDfuConfig().setIcCheckEnabled(
            SettingsHelper.getInstance()!!.isDfuChipTypeCheckEnabled()
        )
        getDfuConfig().setSectionSizeCheckEnabled(
            SettingsHelper.getInstance()!!.isDfuImageSectionSizeCheckEnabled()
        )
        getDfuConfig().setThroughputEnabled(
            SettingsHelper.getInstance()!!.isDfuThroughputEnabled()
        )
        getDfuConfig().setWaitActiveCmdAckEnabled(
            SettingsHelper.getInstance()!!.isDfuActiveAndResetAckEnabled()
        )

        // connection parameter
        getDfuConfig().setConParamUpdateLatencyEnabled(
            SettingsHelper.getInstance()!!.isDfuConnectionParameterLatencyEnabled()
        )
        getDfuConfig().setLatencyTimeout(
            SettingsHelper.getInstance()!!.getDfuConnectionParameterLatencyTimeout()
        )

        // handover timeout
        getDfuConfig().setHandoverTimeout(
            SettingsHelper.getInstance()!!.getDfuHandoverTimeout()
        )
        // This option is only set in work mode 0, which is also the mode selectWorkMode falls back
        // to when no modes are reported.
        if (getDfuConfig().getOtaWorkMode() == 0) {
            getDfuConfig()
                .setWaitDisconnectWhenEnterOtaMode(
                    SettingsHelper.getInstance()!!.isDfuWaitDisconnectWhenEnterOtaModeEnabled()
                )
        }
        if (SettingsHelper.getInstance()!!.isDfuErrorActionDisconnectEnabled) {
            getDfuConfig()
                .addErrorAction(1)
        } else {
            getDfuConfig()
                .removeErrorAction(1)
        }
        if (SettingsHelper.getInstance()!!.isDfuCompleteActionRemoveBondEnabled()) {
            // remove bond
            getDfuConfig()
                .addCompleteAction(1)
        } else {
            getDfuConfig()
                .removeCompleteAction(1)
        }
        // Fixed at 0 regardless of any setting.
        getDfuConfig().setLogLevel(
            0
        )
        if (getDfuConfig().getOtaWorkMode() == 0) {
            getDfuConfig()
                .setWaitDisconnectWhenEnterOtaMode(
                    SettingsHelper.getInstance()!!.isDfuWaitDisconnectWhenEnterOtaModeEnabled()
                )
        }
        getDfuConfig().setNotificationTimeout(
            SettingsHelper.getInstance()!!.getDfuDataNotificationTimeout()
        )
        getDfuConfig().flowControl()
        getDfuConfig().overGatt()
        // MTU update and buffer check behaviour come from BleSettingsHelper, not SettingsHelper.
        getDfuConfig()
            .setMtuUpdateEnabled(
                BleSettingsHelper.getInstance()!!.isDfuPacketMtuUpdateEnabled
            )
        getDfuConfig().setBufferCheckMtuUpdateMechanism(
            BleSettingsHelper.getInstance()!!.bufferCheckMtuPacketSizeMechanism
        )
    }

    protected open fun setupQcConfig(): DfuQcConfig? {
        return null
    }

    override fun onPendingActiveImage() {}

    /**
     * Returns without any state change when no device is selected. The processing bit is set
     * before the adapter is called, so ACL callbacks firing during the procedure skip
     * notifyBankLink. If startOtaProcedure returns false, the state becomes STATE_OTA_ERROR, which
     * clears that bit.
     */
    override fun startOtaProcess() {
        if (null == mSelectedDevice) return
        NeyroxLog.log("BaseBluetoothDfu startOtaProcess")
        notifyProcessStateChanged(BaseBluetoothDfu.STATE_OTA_PROCESSING)
        getDfuConfig().setAddress(mSelectedDevice!!.address)
        configureDevOps()
        val ret: Boolean = getDfuAdapter()!!.startOtaProcedure(
            getDfuConfig(), otaViewModel.getOtaDeviceInfo(), true
        )
        if (!ret) {
            notifyProcessStateChanged(BaseBluetoothDfu.STATE_OTA_ERROR)
        }
    }

    /**
     * With promptEnabled false and the work-mode prompt setting off, it asks the adapter for a
     * priority mode with argument 16 and applies it if one is returned. Otherwise it reads the
     * supported list. Exactly one mode is applied automatically, and a null or empty list falls
     * back to mode 0. With two or more, e.g. [A, B], no mode is changed here.
     */
    override fun selectWorkMode(promptEnabled: Boolean) {
        var info: OtaModeInfo? = null
        if (!promptEnabled) {
            if (!FunctionSettingsHelper.getInstance()!!.isWorkModePromptEnabled()) {
                info =
                    getDfuAdapter()!!.getPriorityWorkMode(16)
            }
            if (info != null) {
                // 优先选择设定的默认模式
                ZLogger.v(info.workmode.toString())
                changeWorkMode(info.workmode)
                return
            }
        }
        val infos: List<OtaModeInfo>? = getDfuAdapter()!!.getSupportedModes()
        if (infos != null && infos.size > 0) {
            info = infos[0]
            if (infos.size == 1) {
                //auto-select the only one
                changeWorkMode(info.workmode)
            }
        } else {
            // auto select native mode
            changeWorkMode(0)
        }
    }

    /**
     * Stores the mode in the DFU config before refresh(true), so the refresh sees the new mode.
     */
    fun changeWorkMode(workMode: Int) {
        getDfuConfig().setOtaWorkMode(workMode)
        refresh(true)
    }

    companion object {
        private const val D = true

        const val CONNECT_TIME_OUT = 120000


        /**
         * idle
         */
        const val STATE_INIT = 0x00 //init

        /**
         * initiated successfully
         */
        const val STATE_INIT_OK = 0x01 //init ok

        /**
         * scan device
         */
        const val STATE_DEVICE_CONNECTING = 1 shl 8

        /**
         * after device connected
         */
        const val STATE_DEVICE_PREPARED = 1 shl 9

        /**
         * on ota processing
         */
        const val STATE_OTA_PROCESSING = 1 shl 10
        /**
         * 2048 to 2051 are 0x800 to 0x803; none shares bit 10 (0x400) with STATE_OTA_PROCESSING,
         * so isOtaProcessing is false for each.
         */
        const val STATE_ABORTED = 2048
        const val STATE_OTA_SUCCESS = 2049
        const val STATE_OTA_ERROR = 2050
        const val STATE_OTA_BANKLINK_PROCESSING = 2051

        // Handler message types
        const val MSG_CONNECTING_DEVICE = 0x0001
        const val MSG_PROCESS_STATE_CHANGED = 0x0002
        /**
         * These two codes have no case in the main-looper handler and fall into its empty else
         * branch.
         */
        const val MSG_TARGET_INFO_CHANGED = 0x0003
        const val MSG_TARGET_ERROR = 0x0004
    }
}
