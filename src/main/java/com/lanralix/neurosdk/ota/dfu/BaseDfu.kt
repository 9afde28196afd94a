/*
 * Loads and checks a firmware image for an OTA update, driven by changes in a shared OtaViewModel.
 * onCreate registers a listener so that changes to the file path, device info and bin info start
 * refreshes. A refresh updates device info, reloads the BinInfo through FirmwareLoaderX and then
 * updates OTA info, and the loaded bin info is routed to the success or failure hooks that
 * subclasses override. Loading takes its checks and file settings from the SettingsHelper and
 * BinParametersSettingsHelper singletons, so both must be initialized first or checkNotNull
 * throws. A separate bank-link path posts a delayed runnable that calls processBackconnect, and
 * offers a wait/notify pair on a private lock.
 */
package com.lanralix.neurosdk.ota.dfu

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import com.realsil.sdk.core.logger.ZLogger
import com.realsil.sdk.dfu.DfuException
import com.realsil.sdk.dfu.exception.LoadFileException
import com.realsil.sdk.dfu.image.FirmwareLoaderX
import com.realsil.sdk.dfu.image.LoadParams
import com.realsil.sdk.dfu.model.BinInfo
import com.realsil.sdk.dfu.model.BinParameters
import com.realsil.sdk.dfu.model.DfuConfig
import com.realsil.sdk.dfu.support.OtaViewModel
import com.realsil.sdk.dfu.support.settings.SettingsHelper

abstract class BaseDfu(context: Context?) {
    /**
     * Holds the file path, device info and bin info that every refresh path reads and writes.
     */
    protected val otaViewModel = OtaViewModel()

    private var applicationContext: Context?

    protected var mFileFilterIndicator = BinParameters.FILTER_INDICATOR_ALL.copyOf()
    /**
     * copyOf gives this instance its own arrays, so changing the filter or sort entries never
     * alters the shared BinParameters constants.
     */
    protected var mFileSortReference = BinParameters.SORT_REFERENCE_ALL.copyOf()
    /**
     * Created on first use by getDfuConfig.
     */
    protected var mDfuConfig: DfuConfig? = null
    protected var isBetaFeatureSupported = false

    /**
     * Bound to the Looper of the constructing thread, so checkNotNull throws if the object is
     * built on a thread without a Looper.
     */
    protected var mBankLinkHandler: Handler? = Handler(checkNotNull(Looper.myLooper()))

    init {
        applicationContext = context
    }

    /**
     * Subclasses that override this must call it, or no refresh is ever triggered by the view
     * model.
     */
    open fun onCreate() {
        otaViewModel.setOtaViewModelListener(object: IOtaViewModelListener {
            override fun onFilePathChange() {
                ZLogger.v("otaViewModel.filePath: " + otaViewModel.filePath)

                // Forced, because any cached BinInfo belongs to the previous file.
                refresh(true)
            }

            override fun onDeviceInfoChange() {
                ZLogger.v("otaViewModel.deviceInfo: " + otaViewModel.deviceInfo)

                // Not forced, so bin info is only loaded if none is cached yet.
                refresh()

                // The work mode is picked without a prompt only when no OTA is running and device
                // info is present.
                if (!isOtaProcessing() && otaViewModel.getOtaDeviceInfo() != null) {
                    selectWorkMode(false)
                    onDfuReadyForStart()
                }
            }

            override fun onBinInfoChange() {
                ZLogger.v("otaViewModel.binInfo: " + otaViewModel.binInfo)

                refreshBinInfo()
                refreshOtaInfo()
            }
        })
    }

    fun onProgressBarTimeout() {
        refresh()
    }

    open fun onDfuReadyForStart() {
    }

    open fun isOtaProcessing(): Boolean = false

    /**
     * Null bin info calls the no-argument failure hook, and a status other than STATUS_OK passes
     * that status to onLoadFileFailed(code).
     */
    private fun refreshBinInfo() {
        if (otaViewModel.getOtaBinInfo() != null) {
            if (checkNotNull(otaViewModel.getOtaBinInfo()).status == BinInfo.STATUS_OK) {
                onLoadFileSuccess()
            } else {
                onLoadFileFailed(checkNotNull(otaViewModel.getOtaBinInfo()).status)
            }
        } else {
            onLoadFileFailed()
        }
    }

    /**
     * Device info is refreshed before bin info because loadBinInfo reads it from the view model.
     * Any exception is logged and swallowed, and the remaining steps after the failing one are
     * skipped.
     */
    open fun refresh(forceLoad: Boolean) {
        try {
            refreshDeviceInfo()

            reloadBinInfo(forceLoad)

            refreshOtaInfo()
        } catch (e: Exception) {
            ZLogger.w(e.toString())
        }
    }

    open fun refreshDeviceInfo() {
    }

    open fun refreshOtaInfo() {
    }

    open fun refresh() {
        refresh(false)
    }

    /**
     * An empty path clears the bin info. Otherwise it loads only when nothing is cached or
     * forceLoad is set. On a DfuException the previous bin info stays and onLoadFileFailed gets
     * the error code, and other exceptions reach refresh's catch.
     */
    fun reloadBinInfo(forceLoad: Boolean) {
        if (TextUtils.isEmpty(otaViewModel.getOtaFilePath())) {
            otaViewModel.setOtaBinInfo(null)

            return
        }
        ZLogger.v("forceLoad=$forceLoad")
        ZLogger.v(otaViewModel.getOtaFilePath())

        if (otaViewModel.getOtaBinInfo() == null || forceLoad) {
            try {
                // Filtering is always enabled on this path.
                otaViewModel.setOtaBinInfo(loadBinInfo(true))
            } catch (e: DfuException) {
                onLoadFileFailed(e.errCode)
            }
        }
    }

    open fun refreshBinInfo(forceLoad: Boolean) {
        reloadBinInfo(forceLoad)
    }

    open fun onLoadFileFailed(code: Int) {
        ZLogger.v("onLoadFileFailed:$code")
    }

    open fun onLoadFileFailed() {
    }

    open fun onLoadFileSuccess() {
    }

    @Throws(LoadFileException::class)
    open fun loadBinInfo(filterEnabled: Boolean): BinInfo? {
        val builder =
            LoadParams.Builder().setWorkMode(getDfuConfig().otaWorkMode)
                .setOtaDeviceInfo(otaViewModel.getOtaDeviceInfo())
                .setIcCheckEnabled(checkNotNull(SettingsHelper.getInstance()).isDfuChipTypeCheckEnabled)
                .setSectionSizeCheckEnabled(
                    checkNotNull(SettingsHelper.getInstance()).isDfuImageSectionSizeCheckEnabled
                )
                .versionCheckEnabled(
                    checkNotNull(SettingsHelper.getInstance()).isDfuVersionCheckEnabled,
                    checkNotNull(SettingsHelper.getInstance()).dfuVersionCheckMode
                )
                .with(applicationContext)

        val binParameters =
            BinParameters.Builder().filePath(otaViewModel.getOtaFilePath())
                .suffix(
                    checkNotNull(BinParametersSettingsHelper.getInstance()).fileSuffix
                )
                .storageType(
                    checkNotNull(BinParametersSettingsHelper.getInstance()).fileLocation
                )
                .filter(filterEnabled,
                    mFileFilterIndicator)
                .sort(
                    checkNotNull(BinParametersSettingsHelper.getInstance()).isFileSortEnabled,
                    mFileSortReference
                ).build()
        return FirmwareLoaderX.loadImageBinInfo(
            builder.binParameters(binParameters).build()
        )
    }

    open fun selectWorkMode(promptEnabled: Boolean) {
    }

    /**
     * A null handler is logged and the message is dropped.
     */
    protected fun sendMessage(handler: Handler?, what: Int) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(what))
        } else {
            ZLogger.d("handler is null")
        }
    }

    protected fun sendMessage(handler: Handler?, what: Int, obj: Any?) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(what, obj))
        } else {
            ZLogger.v("handler is null")
        }
    }

    fun selectFilePath(filePath: String?) {
        otaViewModel.setOtaFilePath(filePath)
    }

    open fun processBackconnect() {
    }

    /**
     * Waits on the lock until notifyBankLink runs or the timeout in milliseconds passes. An
     * interrupt ends the wait silently, and under Object.wait a timeout of 0 waits with no limit.
     */
    protected fun blockBankLink(timeout: Long) {
        synchronized(bankLinkLock) {
            try {
                bankLinkLock.wait(timeout)
            } catch (e: InterruptedException) {
            }
        }
    }

    /**
     * Wakes every thread blocked in blockBankLink.
     */
    protected fun notifyBankLink() {
        synchronized(bankLinkLock) {
            try {
                bankLinkLock.notifyAll()
            } catch (e: Exception) {
                ZLogger.w(e.toString())
            }
        }
    }

    /**
     * Enabling posts processBackconnect after BANK_LINK_WAIT_TIME only when the bank-link setting
     * is on, and each call posts another run. Disabling removes every pending post.
     */
    protected fun setBankLinkEnabled(enabled: Boolean) {
        if (mBankLinkHandler == null) {
            return
        }
        if (enabled) {
            if (checkNotNull(FunctionSettingsHelper.getInstance()).isDfuBankLinkEnabled) {
                checkNotNull(mBankLinkHandler).postDelayed(
                    bankLinkRunnable,
                    BANK_LINK_WAIT_TIME.toLong()
                )
            }
        } else {
            checkNotNull(mBankLinkHandler).removeCallbacks(bankLinkRunnable)
        }
    }

    protected fun getDfuConfig(): DfuConfig
        // Creates the config on first access
        {
            if (mDfuConfig == null) {
                mDfuConfig = DfuConfig()
            }
            return checkNotNull(
                mDfuConfig
            )
        }

    private val bankLinkLock: Object = Object()


    private val bankLinkRunnable: Runnable = object : Runnable {
        override fun run() {
            processBackconnect()
        }
    }

    companion object {
        const val EXTRA_KEY_TITLE: String = "title"
        const val EXTRA_KEY_SUB_TITLE: String = "subTitle"

        /**
         * Delay in milliseconds before processBackconnect runs.
         */
        private const val BANK_LINK_WAIT_TIME: Int = 400
    }
}

/**
 * Calls onChanged immediately with output and never reads or observes the LiveData's value.
 */
private fun <T> MutableLiveData<T>.observe(output: BaseDfu, onChanged: (BaseDfu) -> Unit) {
    onChanged(output)
}
