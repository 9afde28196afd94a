/*
 * Runs the app side of a request and reply protocol with a BLE device. Requests are wrapped in
 * NeyroxSendBean objects and held in a queue that is re-sorted after each pop. sendData2Device
 * frames each one with a length and a CRC16 and writes it. Incoming notifications reach
 * bleDataResponse, which rebuilds split frames, strips the 4-byte header and 2-byte trailer and
 * passes the payload, by its first byte, to one packet handler per message family. Handlers answer
 * the callback that frontQueue stored for the queue head and call popQueue once an exchange is
 * complete, so the next request goes out. A pending-write flag, two Handler-driven timeouts and
 * the shared block buffer mBlockArray link these paths, and init must run first.
 */
package com.lanralix.neurosdk.neyrox;

import android.content.Context;
import android.os.Handler;

import com.lanralix.neurosdk.NeuroBLEConnectResponse;
import com.lanralix.neurosdk.neuro.protocol.Transform;
import com.lanralix.neurosdk.neyrox.tools.NeyroxTools;
import com.lanralix.neurosdk.neyrox.tools.NeyroxToolsListener;
import com.lanralix.neurosdk.ota.OTAFileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Singleton that implements NeyroxGattBleResponse, so that once init registers it, NeyroxBLEDevice
 * delivers notifications, write completions and connection states here. State lives in plain
 * instance fields used by those callbacks, by the Handler timeouts and by the public send methods.
 * Only some reads and writes of mSendQueue go through the semaphore.
 */
public class NeyroxClientImpl implements NeyroxGattBleResponse {

    /**
     * Delay before mTimeRunnable runs after a groupType 1 frame is written or after a bean reports
     * no frame left. At 3000 ms per attempt, the retry limits in mTimeRunnable give up after about
     * 9 s outside state 9 and after about 12 s in state 9.
     */
    public static final int TIMEOUT_CHAR_WRITE_MS = 3000;

    // app和设备连接状态
    private int mBleStateCode;
    /**
     * False from the moment sendData2Device writes until bleOnCharacteristicWrite reports
     * completion. While it is false, frontQueue sends nothing and popQueue only flags the head as
     * dataSendFinish, so two queued writes are not issued back to back.
     */
    private boolean isGattWriteCallBackFinish = true;
    /**
     * Created in init. Each listener receives every state code passed to bleStateResponse,
     * unfiltered.
     */
    private ArrayList<NeuroBLEConnectResponse> mBleStateListeners;

    /**
     * Callback of the queue head for every family except the health and real-time ones. frontQueue
     * overwrites it each time it handles a head. None of the three slots is cleared on pop, so
     * mTimeRunnable reports to whatever each slot last held.
     */
    private NeyroxBleDataResponse sendingDataResponse;
    /**
     * Set by frontQueue when the head's dataType has high byte 0x05 (1280). That is the same value
     * as the type byte of frames routed to packetHealthHandle, which answers through this slot.
     */
    private NeyroxBleDataResponse sendingDataHealthResponse;
    /**
     * Set for heads whose dataType high byte is 0x06 (1536). packetRealHandle answers it when
     * isRealData is set.
     */
    private NeyroxBleDataResponse sendingDataRealResponse;

    /**
     * Pending requests. Index 0 is the one in flight, and every handler reads its bean through
     * get(0). popQueue sorts the rest with Collections.sort, so NeyroxSendBean's natural order
     * decides what goes next. isNeedStopCollect reads sendPriority on the waiting entries.
     */
    private ArrayList<NeyroxSendBean> mSendQueue = new ArrayList<>();
    /**
     * Set true whenever a frame is about to be sent or a retry starts, and false after a pop or a
     * collection restart. In this class it is read only by the queue log line in pushQueue.
     */
    private boolean mQueueSendState;
    /**
     * Set when a multi-step exchange rebuilt the head bean while a write was still unconfirmed.
     * bleOnCharacteristicWrite then calls frontQueue to send the rebuilt frame instead of popping.
     * Only the immediate-send paths in packetAppControlHandle clear it.
     */
    private boolean needFrontQueueRepeat = false;
    //采集多参数的实时数据
    private NeyroxBleRealDataResponse mBleRealDataResponse;
    /**
     * True while the groupType 10 sequence streams, set in packetAppControlHandle command 11.
     * popQueue still removes the head but skips frontQueue, so nothing else is sent until a stop
     * reply, the ECG timeout or state 6, 8 or 10 clears it.
     */
    private boolean isRecvRealEcging;
    /**
     * Receives result 3 when an app-control command 2 reply begins with byte 111.
     */
    private NeyroxBleDataResponse mBleStopRecordResponse;
    /**
     * Callback for frames the device sends without a request: device-control messages (family 4)
     * and app-control command 20.
     */
    private NeyroxBleDataResponse mBleDeviceToAppResponse;
    /**
     * Single connection callback. It gets 0 when the state is 10 and 1 when it is 3 or lower, both
     * when it is registered and on every state change.
     */
    private NeuroBLEConnectResponse mBleConnectResponse;
    //数据存储集合 ArrayList
    private ArrayList<Object> mBlockArray;
    //分包的序列号 （index）
    private int mBlockFrame = 0;
    /**
     * Paged schedule and reminder reads share these two. A two-byte reply in packetGetHandle fills
     * the header map, packetRealHandle adds entries to the list, and a one-byte reply delivers the
     * map with the list under data.
     */
    private HashMap scheduleInfo; //日程推送info
    private List<HashMap> scheduleInfos; // 日程推送data
    /**
     * Raised by sendSingleData2Device when a stop request arrives while an upload of type 2304 is
     * the head. next() checks it before each step and turns it into a stop command.
     */
    private boolean isWatchDialPause = false; // 表盘是否暂停
    /**
     * Set when a groupType 12 request starts streaming. The next real-time frame answers
     * sendingDataRealResponse, pops once and clears it.
     */
    private boolean isRealData = false;

    /**
     * One fair permit guarding mSendQueue in the queue methods. Semaphore is not reentrant, so
     * every method releases it before calling frontQueue or popQueue, which acquire it again.
     * Otherwise the thread would block on its own permit.
     */
    private static final Semaphore semaphore = new Semaphore(1, true);

    public boolean isOta = false;
    /**
     * When true, frontQueue also lets a 43690 bean send in states other than 9 and 10. In those
     * states every other bean that still has a frame is popped unsent.
     */
    public boolean isForceOta = false;

    private static NeyroxClientImpl instance = null;

    /**
     * Lazily creates the single instance on the first call and returns the same one afterwards.
     * The constructor does not call init, so callers still need init before anything is sent.
     */
    public static NeyroxClientImpl getInstance() {
        if (instance == null) {
            instance = new NeyroxClientImpl();
        }
        return instance;
    }

    /**
     * Starts in state 3, so setConnectResponse reports 1 until bleStateResponse changes the state.
     * Builds the two timeout Runnables and subscribes to NeyroxTools. Both Runnables post to
     * mTimeOutHandler, which exists only after init.
     */
    private NeyroxClientImpl() {
        scheduleInfo = new HashMap();
        scheduleInfos = new ArrayList<>();

        mBleStateCode = 3;

        mEndTimeOutCount = 0;
        // Runs when no reply has popped the head within TIMEOUT_CHAR_WRITE_MS. mEndTimeOutCount
        // counts consecutive runs for the same head, and popQueue resets it to 0 whenever a head
        // is finished.
        mTimeRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // In state 9 the head is retried on runs one to three, and the fourth run
                    // gives up with result 1. Elsewhere the third run gives up with result -1.
                    // Example outside state 9: the runs at about 3 s and 6 s resend, and the one
                    // at about 9 s reports -1 to all three callback slots and pops.
                    if (mBleStateCode == 9) {
                        mEndTimeOutCount++;
                        if (mEndTimeOutCount > 3) {
                            try {
                                if (sendingDataResponse != null) {
                                    sendingDataResponse.onDataResponse(1, 0, null);
                                }
                                if (sendingDataHealthResponse != null) {
                                    sendingDataHealthResponse.onDataResponse(1, 0, null);
                                }
                                if (sendingDataRealResponse != null) {
                                    sendingDataRealResponse.onDataResponse(1, 0, null);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Giving up pops the head, or only flags it dataSendFinish while a
                            // write is unconfirmed, so an unanswered request does not hold the
                            // queue forever.
                            popQueue();
                            mEndTimeOutCount = 0;
                        } else {
                            // A retry resets the head with collectStopReset under the semaphore
                            // and hands it to frontQueue. frontQueue asks willSendFrame again and,
                            // for groupType 1, re-posts this Runnable.
                            mQueueSendState = true;
                            if (mSendQueue != null && mSendQueue.size() > 0) {
                                try {
                                    semaphore.acquire();
                                    mSendQueue.get(0).collectStopReset();
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                } finally {
                                    semaphore.release();
                                }
                                frontQueue();
                            }
                        }
                    } else {
                        mEndTimeOutCount++;
                        if (mEndTimeOutCount >= 3) {
                            if (sendingDataResponse != null) {
                                sendingDataResponse.onDataResponse(-1, 0, null);
                            }
                            if (sendingDataHealthResponse != null) {
                                sendingDataHealthResponse.onDataResponse(-1, 0, null);
                            }
                            if (sendingDataRealResponse != null) {
                                sendingDataRealResponse.onDataResponse(-1, 0, null);
                            }
                            mQueueSendState = true;
                            popQueue();
                            mEndTimeOutCount = 0;
                        } else {
                            mQueueSendState = true;
                            if (mSendQueue != null && mSendQueue.size() > 0) {
                                try {
                                    semaphore.acquire();
                                    mSendQueue.get(0).collectStopReset();
                                } catch (Exception e3) {
                                    e3.printStackTrace();
                                } finally {
                                    semaphore.release();
                                }
                                frontQueue();
                            }
                        }
                    }
                } catch (Exception e4) {
                    e4.printStackTrace();
                }
            }
        };
        mEndEcgTimeOutCount = 0;
        // Posted every 2500 ms by frontQueue for groupType 11 heads and by itself. The first three
        // runs rebuild the head as 770 with payload {0x00} and resend it. The fourth run ends
        // streaming, answers all three slots with 1 and pops.
        mEndEcgTestOut = new Runnable() {
            @Override
            public void run() {
                mEndEcgTimeOutCount++;
                //超时三次结束测量
                if (mEndEcgTimeOutCount > 3) {
                    isRecvRealEcging = false;
                    mTimeOutHandler.removeCallbacks(mEndEcgTestOut);
                    if (sendingDataResponse != null) {
                        sendingDataResponse.onDataResponse(1, 0, null);
                    }
                    if (sendingDataHealthResponse != null) {
                        sendingDataHealthResponse.onDataResponse(1, 0, null);
                    }
                    if (sendingDataRealResponse != null) {
                        sendingDataRealResponse.onDataResponse(1, 0, null);
                    }
                    mEndEcgTimeOutCount = 0;
                    popQueue();
                } else {
                    mSendQueue.get(0).resetGroup(770, new byte[]{0x00});
                    frontQueue();
                    mTimeOutHandler.removeCallbacks(mEndEcgTestOut);
                    mTimeOutHandler.postDelayed(mEndEcgTestOut, 2500);
                }
            }
        };
        // Values computed by NeyroxTools arrive through neyroxToolsListener and are passed on to
        // the real-data callback.
        NeyroxTools.getInstance().setListener(neyroxToolsListener);
    }

    /**
     * Returns true when any request behind the head has a sendPriority above 1. The collection
     * handlers use it to stop paging early, or to answer a checkpoint with code 4, so the waiting
     * request can go next. Index 0 is skipped because it is the collection in progress.
     */
    private boolean isNeedStopCollect() {
        boolean isNeedStop = false;
        try {
            semaphore.acquire();
            for (int i = 1; i < mSendQueue.size(); i++) {
                if (mSendQueue.get(i).sendPriority > 1) {
                    isNeedStop = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            semaphore.release();
        }
        return isNeedStop;
    }

    /**
     * Appends a request after dropping queued entries that isTheSameOf reports as equal, so
     * repeated queries are not sent twice. It then calls frontQueue, which sends only if the new
     * bean is the head and no write is pending. In DFU mode the bean is discarded with no
     * callback.
     */
    private void pushQueue(NeyroxSendBean bean) {
        if (OTAFileManager.getInstance().isDfuModeEnabled()) {
            return;
        }
        try {
            semaphore.acquire();

            // Remove the same old query request
            // 如果是重复的请求指令 就移除原来的请求指令
            for (int i = 0; i < mSendQueue.size(); i++) {
                NeyroxSendBean b = mSendQueue.get(i);
                if (b.isTheSameOf(bean)) {
                    mSendQueue.remove(b);
                }
            }

            // Add to the queue
            mSendQueue.add(bean);
            // Logs the queue size and contents together with isRealData and mQueueSendState.
            NeyroxLog.log("BLE Queue: [" + mSendQueue.size() + "] " + mSendQueue + " " + isRealData + " " + mQueueSendState);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            semaphore.release();
        }
        // Runs after the finally block has released the permit, because frontQueue acquires the
        // same non-reentrant permit.
        frontQueue();
    }

    /**
     * Finishes the head request. If the last write has completed, it cancels the retry timer,
     * resets the retry count, removes the head, sorts the rest and sends the new head. Otherwise
     * it only sets dataSendFinish, and bleOnCharacteristicWrite calls popQueue again once the
     * write completes.
     */
    private void popQueue() {
        if (OTAFileManager.getInstance().isDfuModeEnabled()) {
            return;
        }
        try {
            semaphore.acquire();
            if (mSendQueue.size() > 0) {
                if (isGattWriteCallBackFinish) {
                    mTimeOutHandler.removeCallbacks(mTimeRunnable);
                    mEndTimeOutCount = 0;
                    mSendQueue.remove(0);
                    mQueueSendState = false;
                    Collections.sort(mSendQueue);
                    // The permit is released by hand on each branch, before frontQueue takes it
                    // again.
                    semaphore.release();
                    // While streaming is active the next request is not started here. It waits
                    // until a later pop or frontQueue call after the flag clears.
                    if (!isRecvRealEcging) {
                        frontQueue();
                    }
                } else {
                    mSendQueue.get(0).dataSendFinish = true;
                    semaphore.release();
                }
            } else {
                semaphore.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the next frame of the head bean if no write is pending. The head's callback goes into
     * one of three slots by the high byte of dataType. willSendFrame then gives the next frame,
     * and the connection state decides whether that frame may go out. A null frame means the bean
     * has sent everything, so only the reply timer is armed and the method waits for a handler to
     * pop.
     */
    private void frontQueue() {
        if (OTAFileManager.getInstance().isDfuModeEnabled()) {
            return;
        }
        try {
            semaphore.acquire();
            if (mSendQueue.size() > 0) {
                // The permit is returned before any popQueue call below, which would otherwise
                // block on it.
                semaphore.release();
                if (isGattWriteCallBackFinish) {
                    NeyroxSendBean bean = mSendQueue.get(0);
                    // Example: 1282 (0x0502) masks to 0x0500 = 1280 and uses the health slot, 1545
                    // (0x0609) masks to 1536 and uses the real-data slot, and anything else, such
                    // as 513, uses sendingDataResponse.
                    if ((bean.dataType & 0xff00) == 1280) {
                        sendingDataHealthResponse = bean.mDataResponse;
                    } else if ((bean.dataType & 0xff00) == 1536) {
                        sendingDataRealResponse = bean.mDataResponse;
                    } else {
                        sendingDataResponse = bean.mDataResponse;
                    }
                    boolean breakSend = false;
                    // breakPop: the pending frame may be sent in the current state
                    boolean breakPop = false;
                    byte[] willMass = bean.willSendFrame();
                    if (willMass != null) {
                        // State 10 allows every frame. In state 9 only the setup sequence passes:
                        // 256 is queued by bleStateResponse on entering state 9, and 513, 539 and
                        // 512 are queued by reply handlers as later steps, along with 43690.
                        if (mBleStateCode == 10) {
                            breakPop = true;
                        }
                        if (mBleStateCode == 9 && !breakPop) {
                            if (bean.dataType == 256 ||
                                    bean.dataType == 513 ||
                                    bean.dataType == 539 ||
                                    bean.dataType == 512 ||
                                    bean.dataType == 43690) {
                                breakPop = true;
                            }
                        }

                        if (isForceOta && !breakPop) {
                            if (bean.dataType == 43690) {
                                breakPop = true;
                            }
                        }
                    }
                    // A frame that may not go out in the current state is dropped by popQueue with
                    // no callback. A bean with no frame left only re-arms the reply timer.
                    if (!breakPop) {
                        if (willMass != null) {
                            popQueue();
                        } else {
                            try {
                                mTimeOutHandler.removeCallbacks(mTimeRunnable);
                                mTimeOutHandler.postDelayed(mTimeRunnable, TIMEOUT_CHAR_WRITE_MS);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }
                        }
                        breakSend = true;
                    }
                    if (!breakSend) {
                        mQueueSendState = true;
                        // Beans of type 43690, 48059 and 52428 are marked as sending, but no frame
                        // is written for them here.
                        if (bean.dataType != 43690
                                && bean.dataType != 48059
                                && bean.dataType != 52428) {
                            // Single requests (groupType 1, as sendSingleData2Device builds them)
                            // get the 3 s reply timer and groupType 11 gets the 2.5 s timer. Other
                            // group types arm no timer on this path.
                            if (bean.groupType == 1) {
                                try {
                                    mTimeOutHandler.removeCallbacks(mTimeRunnable);
                                    mTimeOutHandler.postDelayed(mTimeRunnable, TIMEOUT_CHAR_WRITE_MS);
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                    return;
                                }
                            } else if (bean.groupType == 11) {
                                mTimeOutHandler.removeCallbacks(mEndEcgTestOut);
                                mTimeOutHandler.postDelayed(mEndEcgTestOut, 2500);
                            }
                            sendData2Device(bean.dataType, willMass);
                        }
                    }
                }
            } else {
                semaphore.release();
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }
    }

    /**
     * Handles family 1 replies. result is the first payload byte, and when a second byte exists,
     * map carries it with the head's dataType. Example: payload {0x00, 0x05} gives result 0 and a
     * map with data 5. Every path ends in popQueue.
     */
    private void packetSettingHandle(int requestCommand, int frameLen, byte[] data, int dataState) {
        byte result = 0;
        HashMap<String, Object> map = null;
        if (data != null) {
            if (data.length > 0) {
                result = data[0];
            }
            if (data.length > 1) {
                map = new HashMap<>();
                map.put("data", data[1]);
                if (mSendQueue != null && mSendQueue.size() > 0) {
                    map.put("dataType", mSendQueue.get(0).dataType);
                }
            }
        }
        switch (requestCommand) {
            case 0:
                if (sendingDataResponse != null) {
                    sendingDataResponse.onDataResponse(result, 0, map);
                } else if (mBleStateCode == 9) {
                    sendSingleData2Device(513, new byte[]{71, 70}, 2, null);
                }
                break;
            case 1:
                if (sendingDataResponse != null) {
                    try {
                        // Command 1 replaces the plain map with the parsed alarm data. A parse
                        // failure is logged, the caller gets nothing, and the head is still
                        // popped.
                        map = NeyroxDataUnpack.unpackAlarmData(data);
                        sendingDataResponse.onDataResponse(result, 0, map);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                if (sendingDataResponse != null) {
                    sendingDataResponse.onDataResponse(result, 0, map);
                }
                break;
        }
        popQueue();
    }

    /**
     * Handles family 2 replies, and unknown families through the default branch of
     * bleDataResponse. Most commands parse the payload with a NeyroxDataUnpack method and pass the
     * map to sendingDataResponse. Commands 0, 1 and 27 also drive the state-9 setup when no caller
     * waits. Returns inside the switch skip popQueue and keep the head; exceptions are logged and
     * still pop.
     */
    private void packetGetHandle(int requestCommand, int frameLen, byte[] data, int dataState) {
        try {
            switch (requestCommand) {
                case 0:
                    if (sendingDataResponse != null) {
                        sendingDataResponse.onDataResponse(0, 0, NeyroxDataUnpack.unpackDeviceInfoData(data));
                    } else {
                        // Device info with no caller waiting is the last setup step. It is stored
                        // in NeyroxClient and state 10 is announced, which also clears the queue
                        // through resetQueue.
                        NeyroxClient.getInstance().updateDeviceInfo(NeyroxDataUnpack.unpackDeviceInfoData(data));
                        if (mBleStateCode == 9) {
                            bleStateResponse(10);
                        }
                    }
                    break;
                case 1:
                    // The stored function list is cleared first, so a payload shorter than 14
                    // bytes leaves no functions recorded.
                    NeyroxDataUnpack.removeAllFunction();
                    if (data.length >= 14) {
                        NeyroxDataUnpack.saveDeviceSupportFunctionData(data);
                    }
                    if (sendingDataResponse != null) {
                        sendingDataResponse.onDataResponse(0, 0, null);
                    } else if (mBleStateCode == 9) {
                        sendSingleData2Device(539, new byte[]{}, 2, null);
                    }
                    break;
                case 3:
                    if (sendingDataResponse != null) {
                        sendingDataResponse.onDataResponse(0, 0, NeyroxDataUnpack.unpackDeviceName(data));
                    }
                    break;
                case 7:
                    if (sendingDataResponse != null) {
                        sendingDataResponse.onDataResponse(0, 0, NeyroxDataUnpack.unpackDeviceUserConfigData(data));
                    }
                    break;
                case 8: {
                    // A payload of at most one byte means there are no blocks, so the caller gets
                    // a map with code 0 and no data.
                    if (frameLen <= 1) {
                        if (sendingDataResponse != null) {
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("code", 0);
                            map.put("dataType", 520);
                            map.put("functionVersion", 97);
                            sendingDataResponse.onDataResponse(0, 0, map);
                        }
                        break;
                    }
                    // first byte: 0 = empty, 1 = reset, 2 = intermediate block, 255 = last block
                    int blockState = data[0] & 0xff;
                    if (blockState == 1) {
                        // A reset block returns without popQueue, keeping the request open for the
                        // blocks that follow. The buffer is the one created in init.
                        mBlockArray.clear();
                        return;
                    }
                    if (blockState == 0) {
                        if (sendingDataResponse != null) {
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("code", 0);
                            map.put("dataType", 520);
                            map.put("functionVersion", 97);
                            sendingDataResponse.onDataResponse(0, 0, map);
                        }
                        break;
                    }
                    if (blockState != 2 && blockState != 255) {
                        return;
                    }
                    // The bytes after the state byte are decoded as UTF-8 and appended.
                    // Intermediate blocks (2) are also reported one at a time without popping. The
                    // last block (255) delivers the whole list and falls through to popQueue.
                    byte[] content = new byte[frameLen - 1];
                    System.arraycopy(data, 1, content, 0, frameLen - 1);
                    String str = new String(content, "UTF-8");
                    mBlockArray.add(str);
                    if (blockState == 2) {
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("code", 0);
                        map.put("one_data", str);
                        if (sendingDataResponse != null) {
                            sendingDataResponse.onDataResponse(0, 0, map);
                        }
                        return;
                    }
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("code", 0);
                    map.put("dataType", 520);
                    map.put("data", mBlockArray);
                    map.put("one_data", str);
                    map.put("functionVersion", 97);
                    if (sendingDataResponse != null) {
                        sendingDataResponse.onDataResponse(0, 0, map);
                    }
                    break;
                }
                case 9:
                    if (sendingDataResponse != null) {
                        sendingDataResponse.onDataResponse(0, 0, NeyroxDataUnpack.unpackHomeTheme(data));
                    }
                    break;
                case 10:
                    if (sendingDataResponse != null) {
                        sendingDataResponse.onDataResponse(0, 0, NeyroxDataUnpack.unpackEcgLocation(data));
                    }
                    break;
                case 11:
                    if (sendingDataResponse != null) {
                        sendingDataResponse.onDataResponse(0, 0, NeyroxDataUnpack.unpackDeviceScreenInfo(data));
                    }
                    break;
                case 12:
                    if (sendingDataResponse != null) {
                        sendingDataResponse.onDataResponse(0, 0, NeyroxDataUnpack.unpackGetNowSport(data));
                    }
                    break;
                case 13:
                    if (sendingDataResponse != null) {
                        sendingDataResponse.onDataResponse(0, 0, NeyroxDataUnpack.unpackGetHistoryOutline(data));
                    }
                    break;
                case 14:
                    if (sendingDataResponse != null) {
                        sendingDataResponse.onDataResponse(0, 0, NeyroxDataUnpack.unpackGetRealTemp(data));
                    }
                    break;
                case 15:
                    if (sendingDataResponse != null) {
                        sendingDataResponse.onDataResponse(0, 0, NeyroxDataUnpack.unpackGetScreenInfo(data));
                    }
                    break;
                case 16:
                    if (sendingDataResponse != null) {
                        sendingDataResponse.onDataResponse(0, 0, NeyroxDataUnpack.unpackGetHeavenEarthAndFiveElement(data));
                    }
                    break;
                case 17:
                    if (sendingDataResponse != null) {
                        sendingDataResponse.onDataResponse(0, 0, NeyroxDataUnpack.unpackGetRealBloodOxygen(data));
                    }
                    break;
                case 18:
                    if (sendingDataResponse != null) {
                        sendingDataResponse.onDataResponse(0, 0, NeyroxDataUnpack.unpackGetCurrentAmbientLightIntensity(data));
                    }
                    break;
                case 19:
                    if (sendingDataResponse != null) {
                        sendingDataResponse.onDataResponse(0, 0, NeyroxDataUnpack.unpackGetCurrentAmbientTempAndHumidity(data));
                    }
                    break;
                case 20:
                    // Paged schedule read. A two-byte reply is the header with a little-endian
                    // count, for example {0x05, 0x01} gives 5 + 1 × 256 = 261, and it returns
                    // without popping. Entries then arrive as real-time command 11. A one-byte
                    // reply delivers them, and any other length reports 1.
                    if (data.length == 1) {
                        if (sendingDataResponse != null) {
                            scheduleInfo.put("data", scheduleInfos);
                            sendingDataResponse.onDataResponse(0, 0, scheduleInfo);
                        }
                    } else if (data.length == 2) {
                        scheduleInfos.clear();
                        scheduleInfo.clear();
                        int count = (data[0] & 255) + ((data[1] & 255) << 8);
                        scheduleInfo.put("totalScheduleInfoValue", Integer.valueOf(count));
                        scheduleInfo.put("dataType", Integer.valueOf(532));
                        return;
                    } else if (sendingDataResponse != null) {
                        sendingDataResponse.onDataResponse(1, 0, null);
                    }
                    break;
                case 21:
                    if (sendingDataResponse != null) {
                        sendingDataResponse.onDataResponse(0, 0, NeyroxDataUnpack.unpackGetSensorSamplingInfo(data));
                    }
                    break;
                case 22:
                    if (sendingDataResponse != null) {
                        sendingDataResponse.onDataResponse(0, 0, NeyroxDataUnpack.unpackGetCurrentSystemWorkingMode(data));
                    }
                    break;
                case 23:
                    if (sendingDataResponse != null) {
                        sendingDataResponse.onDataResponse(0, 0, NeyroxDataUnpack.unpackGetInsuranceRelatedInfo(data));
                    }
                    break;
                case 24:
                    if (sendingDataResponse != null) {
                        sendingDataResponse.onDataResponse(0, 0, NeyroxDataUnpack.unpackGetUploadConfigurationInfoOfReminder(data));
                    }
                    break;
                case 25:
                    if (sendingDataResponse != null) {
                        sendingDataResponse.onDataResponse(0, 0, NeyroxDataUnpack.unpackGetStatusOfManualMode(data));
                    }
                    break;
                case 26:
                    // Same paging as command 20, for entries that arrive as real-time command 12,
                    // with totalEventReminderInfoValue and dataType 538 in the header.
                    if (data.length == 1) {
                        if (sendingDataResponse != null) {
                            scheduleInfo.put("data", scheduleInfos);
                            sendingDataResponse.onDataResponse(0, 0, scheduleInfo);
                        }
                    } else if (data.length == 2) {
                        scheduleInfos.clear();
                        scheduleInfo.clear();
                        int count2 = (data[0] & 255) + ((data[1] & 255) << 8);
                        scheduleInfo.put("totalEventReminderInfoValue", Integer.valueOf(count2));
                        scheduleInfo.put("dataType", Integer.valueOf(538));
                        return;
                    } else if (sendingDataResponse != null) {
                        sendingDataResponse.onDataResponse(1, 0, null);
                    }
                    break;
                case 27:
                    if (sendingDataResponse != null) {
                        sendingDataResponse.onDataResponse(0, 0, NeyroxDataUnpack.unpackGetChipScheme(data));
                    } else if (mBleStateCode == 9) {
                        NeyroxSettings.getInstance().saveChipScheme((Integer) NeyroxDataUnpack.unpackGetChipScheme(data).get("data"));
                        sendSingleData2Device(512, new byte[]{71, 67}, 2, null);
                    }
                    break;
                case 31:
                    if (sendingDataResponse != null) {
                        sendingDataResponse.onDataResponse(0, 0, NeyroxDataUnpack.unpackGetDeviceRemindInfo(data));
                    }
                    break;
                case 32:
                    if (sendingDataResponse != null) {
                        sendingDataResponse.onDataResponse(0, 0, NeyroxDataUnpack.unpackGetAllRealDataFromDevice(data));
                    }
                    break;
                case 33:
                    if (sendingDataResponse != null) {
                        sendingDataResponse.onDataResponse(0, 0, NeyroxDataUnpack.unpackGetLaserTreatmentParams(data));
                    }
                    break;
                case 34:
                    if (sendingDataResponse != null) {
                        sendingDataResponse.onDataResponse(0, 0, NeyroxDataUnpack.unpackGetALiIOTActivationState(data));
                    }
                    break;
                case 35:
                    if (sendingDataResponse != null) {
                        sendingDataResponse.onDataResponse(0, 0, NeyroxDataUnpack.unpackGetScreenParameters(data));
                    }
                    break;
                case 36:
                    if (sendingDataResponse != null) {
                        sendingDataResponse.onDataResponse(0, 0, NeyroxDataUnpack.unpackGetCardInfo(data));
                    }
                    break;
                default:
                    // Unknown commands return without popping, so the head waits for its timeout.
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        popQueue();
    }

    /**
     * Handles family 3 replies. Most commands only choose a response type of 768 + command (0x0300
     * + command), for example command 14 gives 782, and are answered at the end with a parsed map.
     * The rest steer multi-step exchanges: they rebuild the head with resetGroup, resend it and
     * return without popQueue, so the same bean stays in flight.
     */
    private void packetAppControlHandle(int requestCommand, int frameLen, byte[] data, int dataState) {
        short responseDataType = -1;
        int result = -1;
        NeyroxSendBean bean = null;
        try {
            // The head is read once under the semaphore, and the switch works on this snapshot.
            semaphore.acquire();
            if (mSendQueue != null && mSendQueue.size() > 0) {
                bean = mSendQueue.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            semaphore.release();
        }
        try {
            switch (requestCommand) {
                case 0:
                    responseDataType = 768;
                    break;
                case 1:
                    responseDataType = 769;
                    break;
                case 2:
                    // A first payload byte of 111 turns measurement off, stops the ECG timer and
                    // tells the stop-record callback 3. responseDataType stays -1, so the head is
                    // popped below.
                    if (data.length > 0 && data[0] == 111) {
                        NeyroxProtocol.setIsMeasureEnabled(false);
                        isRecvRealEcging = false;
                        mTimeOutHandler.removeCallbacks(mEndEcgTestOut);
                        try {
                            if (mBleStopRecordResponse != null) {
                                mBleStopRecordResponse.onDataResponse(3, 0, null);
                            }
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        break;
                    }
                    if (bean == null) {
                        NeyroxLog.log("ERROR1 bean is nulll");
                        return;
                    } else if (bean.groupType == 10) {
                        bean.resetGroup(779, new byte[]{1, 1});
                        if (isGattWriteCallBackFinish) {
                            needFrontQueueRepeat = false;
                            frontQueue();
                        } else {
                            needFrontQueueRepeat = true;
                        }
                        return;
                    } else if (bean.groupType == 11) {
                        isRecvRealEcging = false;
                        mTimeOutHandler.removeCallbacks(mEndEcgTestOut);
                        if (sendingDataResponse != null) {
                            sendingDataResponse.onDataResponse(0, 0, null);
                        }
                    }
                    break;
                case 3:
                    responseDataType = 771;
                    break;
                case 8:
                    responseDataType = 776;
                    break;
                case 9:
                    if (mSendQueue != null && mSendQueue.size() > 0) {
                        if (bean == null) {
                            NeyroxLog.log("ERROR2 bean is nulll");
                            return;
                        } else if (bean.groupType == 8 || bean.groupType == 9) {
                            if (sendingDataResponse != null) {
                                sendingDataResponse.onDataResponse(0, 0, null);
                            }
                        } else if (bean.groupType == 12) {
                            // A missing payload, or a first byte other than 0, sets isRealData, so
                            // the next real-time frame answers the real-data slot and pops once
                            // more. A first byte of 0 answers now. In both cases the break leaves
                            // responseDataType at -1, so this reply also pops the head.
                            if (bean.willData == null || bean.willData.length <= 0 || bean.willData[0] != 0) {
                                isRealData = true;
                            } else if (sendingDataResponse != null) {
                                sendingDataResponse.onDataResponse(0, 0, null);
                            }
                        } else if (bean.groupType == 10) {
                            // groupSize 2 marks the second phase, so a later command 11 finishes
                            // the request instead of starting the 777 stream.
                            bean.groupSize = 2;
                            bean.resetGroup(779, new byte[]{1, 0});
                            if (isGattWriteCallBackFinish) {
                                needFrontQueueRepeat = false;
                                frontQueue();
                            } else {
                                needFrontQueueRepeat = true;
                            }
                            return;
                        }
                    }
                    break;
                case 11:
                    if (bean == null) {
                        NeyroxLog.log("ERROR3 bean is null");
                        return;
                    }
                    // For any group type except 10, command 11 reports its first payload byte as
                    // data with dataType 777, or 0 for an empty payload, and the head is popped
                    // below.
                    if (bean.groupType != 10) {
                        if (sendingDataResponse != null) {
                            try {
                                HashMap<String, Object> map = new HashMap<>();
                                map.put("code", 0);
                                map.put("dataType", 777);
                                int value = 0;
                                if (data.length > 0) {
                                    value = data[0] & 0xff;
                                }
                                map.put("data", value);
                                sendingDataResponse.onDataResponse(0, 0, map);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                    // groupType 10 before phase two sends 777 {1, 3, 2} and sets isRecvRealEcging,
                    // so popQueue stops starting new requests until streaming ends.
                    if (bean.groupSize != 2) {
                        bean.resetGroup(777, new byte[]{1, 3, 2});
                        if (isGattWriteCallBackFinish) {
                            needFrontQueueRepeat = false;
                            frontQueue();
                        } else {
                            needFrontQueueRepeat = true;
                        }
                        isRecvRealEcging = true;
                        return;
                    }
                    if (sendingDataResponse != null) {
                        sendingDataResponse.onDataResponse(0, 0, null);
                    }
                    break;
                case 12:
                    if (bean == null) {
                        NeyroxLog.log("ERROR4 bean is nulll");
                        return;
                    }
                    // groupTypes 8 and 9 continue with 777, with a first payload byte of 1 or 0
                    // respectively. A later command 9 completes them.
                    if (bean.groupType == 8) {
                        bean.resetGroup(777, new byte[]{1, 1, 2});
                        frontQueue();
                        return;
                    } else if (bean.groupType == 9) {
                        bean.resetGroup(777, new byte[]{0, 1, 2});
                        frontQueue();
                        return;
                    } else if (sendingDataResponse != null) {
                        sendingDataResponse.onDataResponse(0, 0, null);
                    }
                    break;
                case 14:
                    responseDataType = 782;
                    break;
                case 18:
                    responseDataType = 786;
                    break;
                case 19:
                    responseDataType = 787;
                    break;
                case 20: {
                    // Unsolicited status is parsed once and given to both the real-data callback
                    // as 788 and the device-to-app callback.
                    HashMap map = NeyroxDataUnpack.unpackAppEcgPpgStatus(data);
                    if (mBleRealDataResponse != null) {
                        try {
                            mBleRealDataResponse.onRealDataResponse(788, map);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (mBleDeviceToAppResponse != null) {
                        try {
                            mBleDeviceToAppResponse.onDataResponse(0, 0, map);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // the band sent this on its own: the app's pending request still waits
                    return;
                }
                case 21:
                    responseDataType = 789;
                    break;
                case 22:
                    responseDataType = 790;
                    break;
                case 23:
                    responseDataType = 791;
                    break;
                case 24:
                    responseDataType = 792;
                    break;
                case 25:
                    responseDataType = 793;
                    break;
                case 26:
                    responseDataType = 794;
                    break;
                case 27:
                    responseDataType = 795;
                    break;
                case 28:
                    responseDataType = 796;
                    break;
                case 29:
                    responseDataType = 797;
                    break;
                case 30:
                    responseDataType = 798;
                    break;
                case 32:
                    responseDataType = 800;
                    break;
                case 33:
                    if (sendingDataResponse != null) {
                        sendingDataResponse.onDataResponse(0, 0, NeyroxDataUnpack.unpackInsuranceNews(data));
                    }
                    break;
                case 34:
                    responseDataType = 802;
                    break;
                case 35:
                    responseDataType = 803;
                    break;
                case 36:
                    responseDataType = 804;
                    break;
                case 37:
                    responseDataType = 805;
                    break;
                case 38:
                    responseDataType = 806;
                    break;
                case 39:
                    responseDataType = 807;
                    break;
                case 40:
                    responseDataType = 808;
                    // Command 40 takes its result from the first payload byte instead of the last.
                    if (data != null && data.length > 0) {
                        result = data[0] & 0xff;
                    }
                    break;
                case 41:
                    responseDataType = 809;
                    break;
                case 42:
                    responseDataType = 810;
                    break;
                case 43:
                    responseDataType = 811;
                    break;
                case 44:
                    responseDataType = 812;
                    break;
                case 46:
                    responseDataType = 814;
                    break;
                case 47:
                    responseDataType = 815;
                    break;
                case 49:
                    responseDataType = 817;
                    break;
                case 50:
                    responseDataType = 818;
                    break;
                case 51:
                    responseDataType = 819;
                    break;
                case 52:
                    responseDataType = 820;
                    break;
                case 53:
                    responseDataType = 821;
                    break;
                case 54:
                    responseDataType = 822;
                    break;
                case 55:
                    responseDataType = 823;
                    break;
                case 56:
                    responseDataType = 824;
                    break;
                case 57:
                    responseDataType = 825;
                    break;
                default:
                    break;
            }
            // Commands that set no response type are finished here. This includes those whose
            // branch already answered and unknown commands. The return paths above skip this and
            // keep the head.
            if (responseDataType == -1) {
                popQueue();
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        if (responseDataType != -1) {
            if (sendingDataResponse != null) {
                try {
                    // The result defaults to the last payload byte, so payload {0x02, 0x00} gives
                    // result 0.
                    if (data != null && data.length > 0 && result == -1) {
                        result = data[data.length - 1] & 0xff;
                    }
                    sendingDataResponse.onDataResponse(result, 0, NeyroxDataUnpack.unpackParseData(data, responseDataType));
                } catch (Exception e4) {
                    e4.printStackTrace();
                }
            }
            popQueue();
        }
    }

    /**
     * Handles family 4 messages that the device starts. Command n in 0–19 and 21 maps to 1024 + n
     * (0x0400 + n). That same type is written straight back, outside the queue, with a one-byte
     * ack: 0 on success, or 1 if parsing or the callback threw. Other commands, or no registered
     * mBleDeviceToAppResponse, get no ack. Nothing is popped.
     */
    private void packetDevControlHandle(int requestCommand, int frameLen, byte[] data, int dataState) {
        short responseDataType = -1;
        switch (requestCommand) {
            case 0:
                responseDataType = 1024;
                break;
            case 1:
                responseDataType = 1025;
                break;
            case 2:
                responseDataType = 1026;
                break;
            case 3:
                responseDataType = 1027;
                break;
            case 4:
                responseDataType = 1028;
                break;
            case 5:
                responseDataType = 1029;
                break;
            case 6:
                responseDataType = 1030;
                break;
            case 7:
                responseDataType = 1031;
                break;
            case 8:
                responseDataType = 1032;
                break;
            case 9:
                responseDataType = 1033;
                break;
            case 10:
                responseDataType = 1034;
                break;
            case 11:
                responseDataType = 1035;
                break;
            case 12:
                responseDataType = 1036;
                break;
            case 13:
                responseDataType = 1037;
                break;
            case 14:
                responseDataType = 1038;
                break;
            case 15:
                responseDataType = 1039;
                break;
            case 16:
                responseDataType = 1040;
                break;
            case 17:
                responseDataType = 1041;
                break;
            case 18:
                responseDataType = 1042;
                break;
            case 19:
                responseDataType = 1043;
                break;
            case 21:
                responseDataType = 1045;
                break;
            default:
                break;
        }
        if (responseDataType == -1) {
            return;
        }
        if (mBleDeviceToAppResponse != null) {
            try {
                byte[] ack = new byte[1];
                ack[0] = 0;
                // sendData2Device marks a write as pending, so a queued request waits for this
                // ack's write completion before its next frame.
                sendData2Device(responseDataType, ack);
                mBleDeviceToAppResponse.onDataResponse(0, 0, NeyroxDataUnpack.unpackParseData(data, responseDataType));
            } catch (Exception e) {
                e.printStackTrace();
                byte[] failAck = new byte[1];
                failAck[0] = 1;
                sendData2Device(responseDataType, failAck);
                mBleDeviceToAppResponse.onDataResponse(1, 0, null);
            }
        }
        // the band sent this on its own: the app's pending request still waits for its answer
    }

    /**
     * Receives a multi-frame health history in family 5. Commands in the three lists below are
     * data frames and are appended to mBlockArray as they arrive. Any other command is a control
     * frame, after which the buffer is reset to hold only that command number. Command 128 closes
     * the transfer by checking the collected size and answering with 1408.
     */
    private void packetHealthHandle(int requestCommand, int frameLen, byte[] data, int dataState) {
        boolean isParsed = true;
        // Commands 17, 19, 21, 23–25, 34, 36, 38, 40, 42, 44, 46 and 48 carry data, not control
        // information.
        if (requestCommand == 23 || requestCommand == 24 || requestCommand == 25) {
            isParsed = false;
        }
        if (requestCommand == 17 || requestCommand == 19 || requestCommand == 21 || requestCommand == 34
                || requestCommand == 36 || requestCommand == 38) {
            isParsed = false;
        }
        if (requestCommand == 40 || requestCommand == 42 || requestCommand == 44 || requestCommand == 46
                || requestCommand == 48) {
            isParsed = false;
        }
        if (isParsed) {
            try {
                boolean needContinue = true;
                // Commands 8, 9 and 10 skip the switch and go straight to the header check below.
                if (requestCommand != 8 && requestCommand != 9 && requestCommand != 10) {
                    try {
                        switch (requestCommand) {
                            // Commands 64–76 except 68 answer at once but do not pop. Command 68
                            // answers and pops, and it returns before the buffer reset.
                            case 64:
                            case 65:
                            case 66:
                            case 67:
                            case 69:
                            case 70:
                            case 71:
                            case 72:
                            case 73:
                            case 74:
                            case 75:
                            case 76:
                                needContinue = false;
                                if (sendingDataHealthResponse != null) {
                                    sendingDataHealthResponse.onDataResponse(0, 0, null);
                                }
                                break;
                            case 68:
                                if (sendingDataHealthResponse != null) {
                                    sendingDataHealthResponse.onDataResponse(0, 0, null);
                                }
                                popQueue();
                                return;
                            case 128: {
                                // Closing frame: record count, expected byte count and CRC are
                                // little-endian 16-bit values in payload bytes 0–5. mBlockArray[0]
                                // holds the command that opened the transfer and is used as
                                // healthType. Example: blocks of 300 and 250 bytes give
                                // dataSizeReal 550. With dataSize 528, the last 528 bytes, from
                                // offset 22, go to checkData; a dataSize of 600 sets hasError.
                                int recordsCnt = Transform.mybyte(data[0]) + (Transform.mybyte(data[1]) << 8);
                                int dataSize = Transform.mybyte(data[2]) + (Transform.mybyte(data[3]) << 8);
                                int dataCRC = Transform.mybyte(data[4]) + (Transform.mybyte(data[5]) << 8);
                                int healthType = (Integer) mBlockArray.get(0);
                                int dataSizeReal = 0;
                                for (int i = 1; i < mBlockArray.size(); i++) {
                                    byte[] block = (byte[]) mBlockArray.get(i);
                                    dataSizeReal += block.length;
                                }
                                byte[] allData = new byte[dataSizeReal];
                                int destPos = 0;
                                for (int i = 1; i < mBlockArray.size(); i++) {
                                    byte[] block = (byte[]) mBlockArray.get(i);
                                    try {
                                        System.arraycopy(block, 0, allData, destPos, block.length);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    destPos += block.length;
                                }
                                byte[] checkData = new byte[dataSize];
                                boolean hasError = false;
                                if (dataSizeReal - dataSize > 0) {
                                    System.arraycopy(allData, dataSizeReal - dataSize, checkData, 0, dataSize);
                                } else {
                                    hasError = dataSizeReal - dataSize < 0;
                                }
                                int crc = NeyroxByteUtil.crc16_compute(checkData, dataSize);
                                byte[] reply = new byte[1];
                                // the computed CRC is overwritten, so only hasError decides
                                crc = dataCRC;
                                // On success the device gets 0 with type 1408, the parsed map goes
                                // to the health callback and the head is popped. On a size error
                                // the device gets 4 and the callback gets null, but the head is
                                // not popped.
                                if (crc == dataCRC && !hasError) {
                                    HashMap<String, Object> map = NeyroxDataUnpack.unpackHealthData(allData, healthType);
                                    reply[0] = 0;
                                    sendData2Device(1408, reply);
                                    try {
                                        if (sendingDataHealthResponse != null) {
                                            sendingDataHealthResponse.onDataResponse(0, 0, map);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    popQueue();
                                } else {
                                    reply[0] = 4;
                                    sendData2Device(1408, reply);
                                    if (sendingDataHealthResponse != null) {
                                        sendingDataHealthResponse.onDataResponse(0, 0, null);
                                    }
                                }
                                needContinue = false;
                                break;
                            }
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        needContinue = false;
                    }
                }
                if (needContinue) {
                    // A control frame of at most 9 payload bytes means there is no data: the
                    // caller gets null and the head is popped.
                    if (frameLen <= 9) {
                        if (sendingDataHealthResponse != null) {
                            try {
                                sendingDataHealthResponse.onDataResponse(0, 0, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        popQueue();
                    } else {
                        frameLen = (data[0] & 255) + ((data[1] & 255) << 8);
                        dataState = (data[2] & 255) + ((data[3] & 255) << 8) + ((data[4] & 255) << 16) + ((data[5] & 255) << 24);
                    }
                }
                // After any control frame the buffer restarts with the command number at index 0,
                // which case 128 later reads back as healthType.
                mBlockArray.clear();
                mBlockArray.add(Integer.valueOf(requestCommand));
                return;
            } catch (Exception e2) {
                e2.printStackTrace();
                popQueue();
                return;
            }
        } else {
            // Data frames are kept as separate arrays, and case 128 joins them in arrival order.
            mBlockArray.add(data);
        }
    }

    /**
     * Handles family 6 frames, which the device streams without requests. Each command is parsed
     * and passed to mBleRealDataResponse as 1536 + command (0x0600 + command), except 13 and 15,
     * which both use 1549, and 11 and 12, which collect entries for a paged read. The queue is
     * touched only through isRealData.
     */
    private void packetRealHandle(int requestCommand, int frameLen, byte[] data, int dataState) {

        // The first real-time frame after a groupType 12 start answers the real-data slot and pops
        // once.
        if (isRealData) {
            isRealData = false;
            if (sendingDataRealResponse != null) {
                try {
                    sendingDataRealResponse.onDataResponse(0, 0, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            popQueue();
        }
        switch (requestCommand) {
            case 0:
                if (mBleRealDataResponse != null) {
                    mBleRealDataResponse.onRealDataResponse(1536, NeyroxDataUnpack.unpackRealSportData(data));
                }
                break;
            case 1:
                if (mBleRealDataResponse != null) {
                    mBleRealDataResponse.onRealDataResponse(1537, NeyroxDataUnpack.unpackRealHeartData(data));
                }
                break;
            case 2:
                if (mBleRealDataResponse != null) {
                    mBleRealDataResponse.onRealDataResponse(1538, NeyroxDataUnpack.unpackRealBloodOxygenData(data));
                }
                break;
            case 3:
                if (mBleRealDataResponse != null) {
                    mBleRealDataResponse.onRealDataResponse(1539, NeyroxDataUnpack.unpackRealBloodData(data));
                }
                break;
            case 4:
                if (mBleRealDataResponse != null) {
                    mBleRealDataResponse.onRealDataResponse(1540, NeyroxDataUnpack.unpackRealPPGData(data));
                }
                break;
            case 5:
                if (mBleRealDataResponse != null) {
                    mBleRealDataResponse.onRealDataResponse(1541, NeyroxDataUnpack.unpackRealECGData(data));
                }
                break;
            case 6:
                if (mBleRealDataResponse != null) {
                    mBleRealDataResponse.onRealDataResponse(1542, NeyroxDataUnpack.unpackRealUploadRunData(data));
                }
                break;
            case 7:
                if (mBleRealDataResponse != null) {
                    mBleRealDataResponse.onRealDataResponse(1543, NeyroxDataUnpack.unpackRealRespiratoryRateData(data));
                }
                break;
            case 8:
                if (mBleRealDataResponse != null) {
                    mBleRealDataResponse.onRealDataResponse(1544, NeyroxDataUnpack.unpackRealSensorData(data));
                }
                break;
            case 9:
                if (mBleRealDataResponse != null) {
                    mBleRealDataResponse.onRealDataResponse(1545, NeyroxDataUnpack.unpackRealAmbientlightData(data));
                }
                break;
            case 10:
                if (mBleRealDataResponse != null) {
                    mBleRealDataResponse.onRealDataResponse(1546, NeyroxDataUnpack.unpackRealComprehensiveData(data));
                }
                break;
            case 11:
                // Entries shorter than 9 bytes, or arriving when no caller waits, are dropped. The
                // list is delivered when packetGetHandle sees the one-byte end of command 20.
                if (data.length >= 9 && sendingDataResponse != null) {
                    scheduleInfos.add(NeyroxDataUnpack.unpackGetScheduleInfo(data));
                }
                break;
            case 12:
                // Reminder entries need at least 6 bytes and are delivered at the end of command
                // 26.
                if (data.length >= 6 && sendingDataResponse != null) {
                    scheduleInfos.add(NeyroxDataUnpack.unpackGetEventReminder(data));
                }
                break;
            case 13:
                if (mBleRealDataResponse != null) {
                    mBleRealDataResponse.onRealDataResponse(1549, NeyroxDataUnpack.unpackGetAllRealDataFromDevice(data));
                }
                break;
            case 15:
                if (mBleRealDataResponse != null) {
                    mBleRealDataResponse.onRealDataResponse(1549, NeyroxDataUnpack.unpackMulPhotoelectricWaveform(data));
                }
                break;
            case 14:
                if (mBleRealDataResponse != null) {
                    mBleRealDataResponse.onRealDataResponse(1550, NeyroxDataUnpack.unpackGetInflatedBlood(data));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles family 7 bulk collection and file transfer. The device first reports how much data
     * exists, the head is rebuilt with resetGroup (1793) to request each page, and data frames
     * collect in mBlockArray. Checkpoint frames 32 and 39 are checked and acknowledged (1824,
     * 1831) before the result is delivered and the head popped. Between frames the head's
     * groupSize holds the expected page count or byte length, and mBlockFrame counts frames since
     * the last checkpoint.
     */
    private void packetCollectHandle(int requestCommand, int frameLen, byte[] data, int dataState) {
        try {
            switch (requestCommand) {
                case 0: {
                    // The payload is a collect type followed by a little-endian count. For example
                    // {3, 0x02, 0x00} gives frameSum 2, so page 0 of type 3 is requested with {3,
                    // 0, 0, 0}. A count of 0 completes the request with no data.
                    int collectType = data[0] & 0xff;
                    int frameSum = (data[1] & 0xff) + ((data[2] & 0xff) << 8);
                    if (frameSum > 0) {
                        mBlockArray.clear();
                        mSendQueue.get(0).groupSize = frameSum;
                        byte[] resp = new byte[4];
                        resp[0] = (byte) collectType;
                        resp[1] = 0;
                        resp[2] = 0;
                        resp[3] = 0;
                        mSendQueue.get(0).resetGroup(1793, resp);
                        frontQueue();
                        return;
                    }
                    if (sendingDataResponse != null) {
                        sendingDataResponse.onDataResponse(0, 0, null);
                    }
                    break;
                }
                case 1: {
                    HashMap<String, Object> collectInfo = NeyroxDataUnpack.unpackCollectSummaryInfo(data);
                    int collectSn = ((Integer) collectInfo.get("collectSN")).intValue();
                    int collectType = ((Integer) collectInfo.get("collectType")).intValue();
                    int collectLen = ((Integer) collectInfo.get("collectTotalLen")).intValue();
                    if (mSendQueue != null && mSendQueue.size() != 0) {
                        NeyroxSendBean bean = mSendQueue.get(0);
                        bean.collectDigits = ((Integer) collectInfo.get("collectDigits")).intValue();
                        // For groupTypes 4, 6 and 13 each summary is itself a page, kept until
                        // serial number groupSize - 1. Example with groupSize 3: summaries 0 and 1
                        // request pages 1 and 2, and summary 2 delivers all kept summaries under
                        // data. Other group types treat the summary as the start of a
                        // collectLen-byte stream and wait for frames 16 or 23.
                        if (bean.groupType != 4 && bean.groupType != 6 && bean.groupType != 13) {
                            mBlockArray.clear();
                            bean.groupSize = collectLen;
                            return;
                        }
                        if (collectLen > 0) {
                            mBlockArray.add(collectInfo);
                        }
                        // A higher-priority request waiting in the queue stops the paging early
                        // and delivers what has been kept so far.
                        if (collectSn < bean.groupSize - 1 && !isNeedStopCollect()) {
                            int nextSn = collectSn + 1;
                            byte[] resp2 = new byte[4];
                            resp2[0] = (byte) collectType;
                            // The next serial number goes little-endian into bytes 1 and 2, so
                            // serial 300 is sent as 0x2C, 0x01.
                            resp2[1] = (byte) (nextSn & 255);
                            resp2[2] = (byte) ((nextSn >> 8) & 255);
                            resp2[3] = 0;
                            bean.resetGroup(1793, resp2);
                            frontQueue();
                            return;
                        }
                        if (sendingDataResponse != null) {
                            HashMap<String, Object> hashMap = new HashMap<>();
                            hashMap.put("code", 0);
                            hashMap.put("dataType", 1792);
                            hashMap.put("collectType", collectType);
                            hashMap.put("data", mBlockArray);
                            sendingDataResponse.onDataResponse(0, 0, hashMap);
                        }
                        break;
                    }
                    // With an empty queue there is no bean to update, so the summary is ignored
                    // without popping.
                    return;
                }
                case 2: {
                    HashMap<String, Object> collectInfo2 = NeyroxDataUnpack.unpackCollectSummaryInfo(data);
                    int totalLen = ((Integer) collectInfo2.get("collectTotalLen")).intValue();
                    // Starts a byte stream. A total of 0 fails with result 1 and pops. Otherwise
                    // the length and sample width are stored on the head, and data frames follow.
                    mBlockFrame = 0;
                    if (totalLen == 0) {
                        if (sendingDataResponse != null) {
                            try {
                                sendingDataResponse.onDataResponse(1, 0, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        popQueue();
                    } else {
                        mSendQueue.get(0).collectDigits = ((Integer) collectInfo2.get("collectDigits")).intValue();
                        mSendQueue.get(0).groupSize = totalLen;
                    }
                    mBlockArray.clear();
                    return;
                }
                // File count and file list go through dataResponse, which also announces state 10
                // when the result is 0, and then pop.
                case 5:
                    dataResponse(0, 0, NeyroxDataUnpack.unpackFileCount(data));
                    popQueue();
                    return;
                case 6:
                    dataResponse(0, 0, NeyroxDataUnpack.unpackFileList(data));
                    popQueue();
                    return;
                case 7: {
                    // File-transfer header. The total size is kept in fileSize for the check in
                    // command 39, and a size of 0 fails and pops.
                    int totalSize = ((Integer) NeyroxDataUnpack.unpackFileData(data).get("total_size")).intValue();
                    if (totalSize == 0) {
                        dataResponse(1, 0, NeyroxDataUnpack.unpackFileData(data));
                        popQueue();
                    }

                    this.fileSize = totalSize;

                    this.mBlockFrame = 0;
                    mBlockArray.clear();
                    return;
                }
                case 16: {
                    // These data frames carry two leading bytes, the second read as a frame
                    // serial, which are removed before storing. Command 23 frames are stored
                    // whole.
                    int frameSn = data[1] & 255;
                    byte[] newFrameData = new byte[(frameLen - 2)];
                    System.arraycopy(data, 2, newFrameData, 0, frameLen - 2);
                    mBlockArray.add(newFrameData);
                    mBlockFrame++;
                    return;
                }
                case 23:
                    mBlockArray.add(data);
                    mBlockFrame++;
                    return;
                case 32: {
                    // A checkpoint of fewer than 3 payload bytes restarts the collection: the head
                    // is reset with collectStopReset, the queue sorted and frontQueue called
                    // again.
                    if (frameLen < 3) {
                        mQueueSendState = false;
                        mSendQueue.get(0).collectStopReset();
                        Collections.sort(mSendQueue);
                        frontQueue();
                        return;
                    }
                    int collectType = data[0] & 255;
                    int code = data[1];
                    // collectLen (32-bit, little-endian) must equal the combined length of all
                    // blocks stored since the stream began, and checkCrc is the CRC16 of those
                    // bytes. Example: blocks of 238 and 100 bytes accept only collectLen 338. Any
                    // other length gives code 2, a CRC mismatch gives 3, and a waiting
                    // higher-priority request gives 4.
                    int collectLen = (data[3] & 255) + ((data[4] & 255) << 8) + ((data[5] & 255) << 16) + ((data[6] & 255) << 24);
                    int checkCrc = (data[7] & 255) + ((data[8] & 255) << 8);
                    long receivedLen = 0;
                    for (Object block : mBlockArray) {
                        if (block instanceof byte[]) {
                            receivedLen += ((byte[]) block).length;
                        }
                    }
                    int ackCode = 0;
                    if (collectLen < 0 || collectLen > receivedLen) {
                        ackCode = 2;
                    }
                    byte[] byteSum = new byte[ackCode == 0 ? collectLen : 0];
                    int destPos = 0;
                    for (int i = 0; ackCode == 0 && i < mBlockArray.size(); i++) {
                        try {
                            byte[] content = (byte[]) mBlockArray.get(i);
                            if (collectLen < destPos + content.length) {
                                ackCode = 2;
                                continue;
                            }
                            System.arraycopy(content, 0, byteSum, destPos, content.length);
                            destPos += content.length;
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            NeyroxLog.log("Exception " + e2.toString());
                            ackCode = 2;
                            break;
                        }
                    }
                    if (ackCode == 0) {
                        ackCode = NeyroxByteUtil.crc16_compute(byteSum, collectLen) == checkCrc ? 0 : 3;
                    }
                    if (isNeedStopCollect()) {
                        ackCode = 4;
                    }

                    byte[] replyArr = new byte[2];
                    replyArr[0] = data[0];
                    replyArr[1] = (byte) ackCode;
                    // The reply echoes the collect type with the code and is written directly as
                    // 1824.
                    sendData2Device(1824, replyArr);
                    NeyroxSendBean bean2 = mSendQueue.get(0);
                    // The result is delivered only when the checked length equals the announced
                    // groupSize. An accepted checkpoint short of it keeps the blocks and waits for
                    // more frames.
                    if (ackCode == 0 && bean2.groupSize == collectLen) {
                        HashMap<String, Object> hashMap2 = new HashMap<>();
                        hashMap2.put("code", 0);
                        hashMap2.put("collectType", collectType);
                        hashMap2.put("collectDigits", bean2.collectDigits);
                        hashMap2.put("dataType", 1794);
                        // Type 0, and 24- or 32-bit samples, are delivered as raw bytes.
                        if (collectType == 0 || bean2.collectDigits == 24 || bean2.collectDigits == 32) {
                            hashMap2.put("data", byteSum);
                        } else if (collectType == 8) {
                            // 24-bit samples, alternating between tData (even) and hData (odd)
                            int[] list = new int[(collectLen / 3)];
                            // Example: collectLen 12 gives 4 samples; samples 0 and 2 go to tData
                            // and 1 and 3 go to hData.
                            int[] tData = new int[(list.length / 2)];
                            int[] hData = new int[(list.length / 2)];
                            int j = 0;
                            for (int i3 = 0; i3 < collectLen; i3 += 3) {
                                int val = (byteSum[i3] & 255) + ((byteSum[i3 + 1] & 255) << 8) + ((byteSum[i3 + 2] & 255) << 16);
                                list[j] = val;
                                if (j % 2 == 0) {
                                    tData[j / 2] = val;
                                } else {
                                    hData[j / 2] = val;
                                }
                                j++;
                            }
                            hashMap2.put("data", list);
                            hashMap2.put("tData", tData);
                            hashMap2.put("hData", hData);
                        } else {
                            // 16-bit samples are sign-extended to 24 bits
                            byte[] temp = new byte[(collectLen / 2 * 3)];
                            // Example: bytes {0x34, 0x92} become {0x34, 0x92, 0xFF} because bit 7
                            // of the high byte is set, while {0x34, 0x12} become {0x34, 0x12,
                            // 0x00}.
                            for (int i4 = 0; i4 < collectLen / 2; i4++) {
                                temp[i4 * 3] = byteSum[i4 * 2];
                                temp[(i4 * 3) + 1] = byteSum[(i4 * 2) + 1];
                                if ((byteSum[(i4 * 2) + 1] & 128) == 0) {
                                    temp[(i4 * 3) + 2] = 0;
                                } else {
                                    temp[(i4 * 3) + 2] = -1;
                                }
                            }
                            hashMap2.put("data", temp);
                        }
                        if (sendingDataResponse != null) {
                            try {
                                sendingDataResponse.onDataResponse(0, 0, hashMap2);
                            } catch (Exception e3) {
                                e3.printStackTrace();
                            }
                        }
                        popQueue();
                    } else if (ackCode > 0) {
                        // On any error code, the frames received since the last checkpoint are
                        // removed, so the stored blocks match the last accepted length again.
                        for (int i2 = 0; i2 < mBlockFrame; i2++) {
                            mBlockArray.remove(mBlockArray.size() - 1);
                        }
                    }
                    mBlockFrame = 0;
                    return;
                }
                case 39: {
                    // The file check is acknowledged with 0 before sizes are compared. On a match,
                    // blocks are joined (skipping any that would overflow), delivered through
                    // dataResponse and the head popped. A mismatch leaves the head in place.
                    byte[] result = new byte[1];
                    result[0] = 0;
                    sendData2Device(1831, result);
                    int totalFileSize = ((Integer) NeyroxDataUnpack.unpackFileSyncVerify(data).get("size")).intValue();
                    if (this.fileSize == totalFileSize) {
                        byte[] fileArr = new byte[totalFileSize];
                        int index = 0;
                        for (int i5 = 0; i5 < mBlockArray.size(); i5++) {
                            byte[] content2 = (byte[]) mBlockArray.get(i5);
                            if (totalFileSize >= index + content2.length) {
                                System.arraycopy(content2, 0, fileArr, index, content2.length);
                                index += content2.length;
                            }
                        }
                        HashMap<String, Object> map2 = new HashMap<>();
                        map2.put("data", fileArr);
                        dataResponse(0, 0, map2);
                        mBlockArray.clear();
                        this.mBlockFrame = 0;
                        popQueue();
                    }
                    return;
                }
                case 48:
                case 49:
                    if (sendingDataResponse != null) {
                        sendingDataResponse.onDataResponse(0, 0, null);
                    }
                    return;
                default:
                    return;
            }
        } catch (Exception e4) {
            e4.printStackTrace();
        }
        // Cases that break, and exceptions, end here and pop the head. Cases that return keep it.
        popQueue();
    }

    /**
     * Handles family 9 replies for a dial upload and dial queries. The upload sends
     * watchDialDownloadData in 4 KB blocks, each split into frames that fit the MTU. Write
     * completions drive next() through one frame at a time, a block summary follows, and the
     * device's command 2 reply releases the next block.
     */
    private void packetDialHandle(int requestCommand, int frameLen, byte[] data, int dataState) {
        switch (requestCommand) {
            case 0:
                // Anything but a payload starting {1, 0} is a refusal. The second byte, or 1 when
                // there is none, becomes the result, and the head is popped.
                if (data.length < 2 || data[0] != 1 || data[1] != 0) {
                    HashMap<String, Object> hashMap = new HashMap<>();
                    hashMap.put("code", 0);
                    hashMap.put("data", data);
                    hashMap.put("dataType", 2304);
                    if (sendingDataResponse != null) {
                        if (data.length > 1) {
                            sendingDataResponse.onDataResponse(data[1], 0, hashMap);
                        } else {
                            sendingDataResponse.onDataResponse(1, 0, hashMap);
                        }
                    }
                } else {
                    int currentIndex = 0;
                    byte[] willData = mSendQueue.get(0).willData;
                    // The start index comes from bytes 9 and 10 of the head's payload,
                    // little-endian, with 255 treated as 0. Example: dialLength 10000 from index 0
                    // gives 2 full blocks plus 1808 bytes, so remainderPackage is 3. Starting from
                    // index 1 sets currentDataIndex to 4096 and remainderPackage to 2.
                    if (!(willData == null || willData.length <= 9 || (currentIndex = (willData[9] & 255) + ((willData[10] & 255) << 8)) != 255)) {
                        currentIndex = 0;
                    }
                    this.dialIndex = 0;
                    this.currentDataIndex = currentIndex * this.dialSize;
                    this.oldDataIndex = this.currentDataIndex;
                    this.dialLength = watchDialDownloadData.length;
                    this.remainderPackage = (this.dialLength / this.dialSize + (this.dialLength % this.dialSize == 0 ? 0 : 1)) - currentIndex;
                    this.isWatchDialPause = false;
                    next();
                    return;
                }
                break;
            case 2:
                // A block reply other than 0 fails the upload without popping, and 0 moves on to
                // the next block.
                if (data.length < 1 || data[0] != 0) {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("code", 0);
                    map.put("data", data);
                    map.put("dataType", 2304);
                    if (sendingDataResponse != null) {
                        sendingDataResponse.onDataResponse(1, 0, map);
                    }
                    return;
                }
                next();
                return;
            case 3:
                if (sendingDataResponse != null) {
                    HashMap map2 = NeyroxDataUnpack.unpackDialInfo(data);
                    if (map2 == null) {
                        sendingDataResponse.onDataResponse(1, 0, map2);
                    } else {
                        sendingDataResponse.onDataResponse(0, 0, map2);
                    }
                }
                break;
            case 4: {
                HashMap<String, Object> map3 = new HashMap<>();
                map3.put("code", 0);
                map3.put("data", data);
                map3.put("dataType", 2308);
                if (sendingDataResponse != null) {
                    sendingDataResponse.onDataResponse(data[0], 0, map3);
                }
                break;
            }
            case 5: {
                HashMap<String, Object> map4 = new HashMap<>();
                map4.put("code", 0);
                map4.put("data", data);
                map4.put("dataType", 2309);
                if (sendingDataResponse != null) {
                    sendingDataResponse.onDataResponse(data[0], 0, map4);
                }
                break;
            }
            default:
                return;
        }
        popQueue();
    }

    /**
     * Answers sendingDataResponse. On result 0 it also announces state 10, which through
     * bleStateResponse clears the queue.
     */
    public void dataResponse(int result, float dataSum, HashMap hashMap) {
        if (sendingDataResponse != null) sendingDataResponse.onDataResponse(result, dataSum, hashMap);
        if (result == 0) {
            bleStateResponse(10);
        }
    }

    private void packetCustomizeHandle(int requestCommand, int frameLen, byte[] data, int dataState) {
        NeyroxLog.log("ERROR, packetCustomizeHandle is not defined");
    }

    /**
     * Advances the dial upload by one step. While the current block has frames left, it sends the
     * next one as 2305, or as 32258 when the head is not 2304, and reports progress. Once the
     * block's frames are out, it sends the block summary as 2306 or 32259 and moves the window on.
     * When no block remains and the head is 2304, it sends the stop command.
     */
    private void next() {
        if (isWatchDialPause) {
            pauseDial();
        } else if (this.remainderPackage > 0) {
            // A frame carries MTU - 9 payload bytes. With an MTU of 247 that is 238 bytes, so a
            // 4096-byte block needs 17 full frames and a last one of 50 bytes, frameSum 18.
            int maxByteCount = NeyroxBLEDevice.MTU - 9;
            // The last block is dialLength - oldDataIndex bytes, so with dialLength 10000 the
            // third block is 1808 bytes.
            int countRemain = this.remainderPackage == 1 ? this.dialLength - this.oldDataIndex : this.dialSize;
            int lastFrameLen = countRemain % maxByteCount;
            int frameSum = countRemain / maxByteCount + (lastFrameLen == 0 ? 0 : 1);
            if (this.dialIndex < frameSum) {
                if (this.dialIndex == frameSum - 1 && lastFrameLen != 0) {
                    maxByteCount = lastFrameLen;
                }
                byte[] transmitData = new byte[maxByteCount];
                System.arraycopy(watchDialDownloadData, this.currentDataIndex, transmitData, 0, transmitData.length);
                this.currentDataIndex += transmitData.length;
                if (!this.isWatchDialPause) {
                    if (mSendQueue.get(0).dataType == 2304) {
                        sendData2Device(2305, transmitData);
                    } else {
                        sendData2Device(32258, transmitData);
                    }
                    this.dialIndex++;
                    if (sendingDataResponse != null) {
                        HashMap<String, Object> map6 = new HashMap<>();
                        map6.put("code", 0);
                        // Progress is a percentage of the whole file: 4096 of 10000 bytes gives
                        // 40.96.
                        map6.put("progress", Float.valueOf((((float) this.currentDataIndex) * 100.0f) / ((float) this.dialLength)));
                        map6.put("dataType", Integer.valueOf(39168));
                        sendingDataResponse.onDataResponse(0, 0, map6);
                    }
                }
            } else {
                this.dialIndex = 0;
                // Summary of the block just sent: its length as four little-endian bytes, the
                // frame count as two, then the block's CRC16, low byte first.
                byte[] transmitData2 = new byte[(this.currentDataIndex - this.oldDataIndex)];
                System.arraycopy(watchDialDownloadData, this.oldDataIndex, transmitData2, 0, transmitData2.length);
                int crc16 = NeyroxByteUtil.crc16_compute(transmitData2, transmitData2.length);
                byte filelen1 = (byte) transmitData2.length;
                byte filelen2 = (byte) (transmitData2.length >> 8);
                byte filelen3 = (byte) (transmitData2.length >> 16);
                byte filelen4 = (byte) (transmitData2.length >> 24);
                byte packnum1 = (byte) frameSum;
                byte packnum2 = (byte) (frameSum >> 8);
                byte[] blockInfo = {filelen1, filelen2, filelen3, filelen4, packnum1, packnum2, (byte) crc16, (byte) (crc16 >> 8)};
                if (!this.isWatchDialPause) {

                    if (mSendQueue.get(0).dataType == 2304) {
                        sendData2Device(2306, blockInfo);
                    } else {
                        sendData2Device(32259, blockInfo);
                    }
                    // The window moves only if no pause arrived, so a block cut short by a pause
                    // is not counted as sent.
                    this.oldDataIndex = this.currentDataIndex;
                    this.remainderPackage--;
                }
            }
        } else if (mSendQueue.get(0).dataType == 2304) {
            stopDial();
        }
    }

    /**
     * 功能描述：暂停表盘发送
     */
    private void pauseDial() {
        // Clears the flag before sending the same stop command as stopDial.
        this.isWatchDialPause = false;
        stopDial();
    }

    /**
     * 功能描述：停止表盘发送
     */
    private void stopDial() {
        // Sends 2304 with first byte 0, followed by dialLength as four little-endian bytes.
        // sendSingleData2Device treats this shape, when the app queues it, as a stop request.
        byte filelen1 = (byte) this.dialLength;
        byte filelen2 = (byte) (this.dialLength >> 8);
        byte filelen3 = (byte) (this.dialLength >> 16);
        byte filelen4 = (byte) (this.dialLength >> 24);
        sendData2Device(2304, new byte[]{0, filelen1, filelen2, filelen3, filelen4});
    }

    private void packetOtaUIHandle(int requestCommand, int frameLen, byte[] data, int dataState) {
    }

    /**
     * A one-byte payload from 0xFB to 0xFF is an error reply, and each value is logged with its
     * own text. Lower one-byte values such as 0xF0, and longer payloads, are not errors.
     */
    private boolean isError(byte[] data) {
        if (data != null && data.length == 1 && (data[0] & 0xf0) == 240) {
            if ((data[0] & 0xff) == 251) {
                NeyroxLog.log("Unsupported Command ID");
                return true;
            }
            if ((data[0] & 0xff) == 252) {
                NeyroxLog.log("Unsupported Key");
                return true;
            }
            if ((data[0] & 0xff) == 253) {
                NeyroxLog.log("Length error");
                return true;
            }
            if ((data[0] & 0xff) == 254) {
                NeyroxLog.log("Data error");
                return true;
            }
            if ((data[0] & 0xff) == 255) {
                NeyroxLog.log("CRC16 check error");
                return true;
            }
        }
        return false;
    }

    /**
     * Command 0 reports a self-test. The first byte is the result, 1 when missing. On 0 with at
     * least 3 bytes, byte 1 gives eight flags from bit 7 down, and bit 0 of byte 2 one more.
     * Example: byte 1 = 0xA0 sets TP and ECG to 1 and the other seven byte-1 flags to 0. Other
     * commands are ignored without popping.
     */
    private void packetSelfInspectionHandle(int requestCommand, int frameLen, byte[] data, int dataState) {
        if (requestCommand == 0) {
            HashMap<String, Object> map = new HashMap<>();
            int isPassOfTest = 1;
            if (data.length >= 1) {
                isPassOfTest = data[0] & 255;
            }
            map.put("code", Integer.valueOf(isPassOfTest));
            if (isPassOfTest == 0 && data.length >= 3) {
                map.put("TP", Integer.valueOf((data[1] >> 7) & 1));
                map.put("LCD", Integer.valueOf((data[1] >> 6) & 1));
                map.put("ECG", Integer.valueOf((data[1] >> 5) & 1));
                map.put("PPG", Integer.valueOf((data[1] >> 4) & 1));
                map.put("GS", Integer.valueOf((data[1] >> 3) & 1));
                map.put("Temp", Integer.valueOf((data[1] >> 2) & 1));
                map.put("Flash", Integer.valueOf((data[1] >> 1) & 1));
                map.put("Bat", Integer.valueOf(data[1] & 1));
                map.put("EDA", Integer.valueOf(data[2] & 1));
            }
            if (sendingDataResponse != null) {
                try {
                    sendingDataResponse.onDataResponse(isPassOfTest, 0, map);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            popQueue();
        }
    }

    /**
     * Builds the result and map as packetSettingHandle does, but every reply goes to
     * sendingDataResponse and pops.
     */
    private void packetTestToolHandle(int requestCommand, int frameLen, byte[] data, int dataState) {
        byte result = 0;
        HashMap<String, Object> map = null;
        if (data != null) {
            if (data.length > 0) {
                result = data[0];
            }
            if (data.length > 1) {
                map = new HashMap<>();
                map.put("data", Byte.valueOf(data[1]));
                if (mSendQueue != null && mSendQueue.size() > 0) {
                    map.put("dataType", Integer.valueOf(mSendQueue.get(0).dataType));
                }
            }
        }
        if (sendingDataResponse != null) {
            try {
                sendingDataResponse.onDataResponse(result, 0, map);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        popQueue();
    }

    /**
     * Entry point for notifications. It checks each frame's declared length, rebuilds frames split
     * across notifications, strips the header (type, command, little-endian length) and trailer,
     * handles one-byte error replies, and passes the payload on by type byte.
     */
    @Override
    public void bleDataResponse(int status, byte[] value, String UUID) {

        // Notifications on CHAR_AE02 are only logged.
        if (NeyroxGattAttributes.CHAR_AE02.equals(UUID)) {
            NeyroxLog.log("Not implemented");
        } else if (value != null) {
            int dataType = 0;
            int requestCommand = 0;
            int dataLen = 0;

            if (!isCollectingFrame) {
                // Frames shorter than the 6 header and trailer bytes are dropped.
                if (value.length < 6) {
                    return;
                }
                dataType = value[0] & 255;
                requestCommand = value[1] & 255;  // 请求指令
                dataLen = (value[2] & 255) + ((value[3] & 255) << 8); // 数据长度
            }
            if (dataLen != value.length) {
                // a frame split over several notifications is collected in partialFrame
                if (!isCollectingFrame && value.length != NeyroxBLEDevice.MTU - 3) {
                    return;
                }
                isCollectingFrame = true;
                if (partialFrame == null) {
                    partialFrame = value;
                    return;
                }
                // Pieces are appended until the total equals the declared length, and going past
                // it discards everything. Example with MTU - 3 = 244 and declared length 600: 244
                // bytes are stored, 488 stay pending, and a third piece of 112 completes the
                // frame.
                int fullLen = partialFrame.length + value.length;
                byte[] dataFull = new byte[fullLen];
                System.arraycopy(partialFrame, 0, dataFull, 0, partialFrame.length);
                System.arraycopy(value, 0, dataFull, partialFrame.length, value.length);
                int dataTypeTmp = dataFull[0] & 255;
                int requestCommandTmp = dataFull[1] & 255;
                int dataLenTmp = (dataFull[2] & 255) + ((dataFull[3] & 255) << 8);

                if (dataLenTmp == fullLen) {
                    isCollectingFrame = false;
                    value = dataFull;
                    partialFrame = null;
                } else {
                    if (dataLenTmp < fullLen) {
                        partialFrame = null;
                        isCollectingFrame = false;
                        return;
                    }
                    partialFrame = dataFull;
                    return;
                }
                dataType = dataTypeTmp;
                requestCommand = requestCommandTmp;
                dataLen = dataLenTmp;
            }

            int dataState = 0;
            int frameLen = 0;
            byte[] data = new byte[1];
            try {
                // dataState takes the last two bytes, the first as high byte. The payload is
                // everything between the 4-byte header and the trailer, so a 10-byte frame gives
                // frameLen 4.
                dataState = ((value[dataLen - 2] & 255) << 8) + (value[dataLen - 1] & 255);
                frameLen = dataLen - 6;
                data = new byte[frameLen];
                System.arraycopy(value, 4, data, 0, frameLen);
            } catch (Exception e9) {
                e9.printStackTrace();
            }
            // App-control (3) payloads are never treated as error replies. For device-control (4)
            // and real-time (6) frames an error is ignored. For the rest, the retry timer is
            // cancelled, the error byte becomes the result and the head is popped.
            if (3 != dataType && isError(data)) {
                if (4 != dataType && 6 != dataType) {
                    if (this.mTimeOutHandler != null && this.mTimeRunnable != null) {
                        this.mTimeOutHandler.removeCallbacks(this.mTimeRunnable);
                        this.mEndTimeOutCount = 0;
                    }
                    // If step 27 of the state-9 setup is refused, chip scheme 0 is saved and setup
                    // continues with 512.
                    if (this.mBleStateCode == 9 && dataType == 2 && requestCommand == 27) {
                        NeyroxSettings.getInstance().saveChipScheme(0);
                        sendSingleData2Device(512, new byte[]{71, 67}, 2, null);
                    }

                    dataResponse(data[0], 0, null);
                    popQueue();
                }
                return;
            }

            switch (dataType) {
                case 1:
                    packetSettingHandle(requestCommand, frameLen, data, dataState);
                    break;
                case 2:
                    packetGetHandle(requestCommand, frameLen, data, dataState);
                    break;
                case 3:
                    packetAppControlHandle(requestCommand, frameLen, data, dataState);
                    break;
                case 4:
                    packetDevControlHandle(requestCommand, frameLen, data, dataState);
                    break;
                case 5:
                    packetHealthHandle(requestCommand, frameLen, data, dataState);
                    break;
                case 6:
                    packetRealHandle(requestCommand, frameLen, data, dataState);
                    break;
                case 7:
                    packetCollectHandle(requestCommand, frameLen, data, dataState);
                    break;
                case 9:
                    packetDialHandle(requestCommand, frameLen, data, dataState);
                    break;
                case 12:
                    packetSelfInspectionHandle(requestCommand, frameLen, data, dataState);
                    break;
                case 13:
                    packetCustomizeHandle(requestCommand, frameLen, data, dataState);
                    break;
                case 14:
                    packetTestToolHandle(requestCommand, frameLen, data, dataState);
                    break;
                case 126:
                    packetOtaUIHandle(requestCommand, frameLen, data, dataState);
                    break;
                default:
                    // Unknown families are handled as query replies.
                    packetGetHandle(requestCommand, frameLen, data, dataState);
                    break;
            }
        }
    }

    /**
     * Must run once before sending. It registers this object for GATT callbacks and creates the
     * queue, block buffer, listener list and the Handler both timeouts use. new Handler() binds to
     * the calling thread's Looper, so that thread needs one and the timeouts run on it. Calling
     * init again replaces the queue and buffer.
     */
    public void init(Context mContext, boolean isDebug) {
        NeyroxLog.setDebugEnabled(isDebug);

        NeyroxBLEDevice.getInstance().initContext(mContext);
        NeyroxBLEDevice.getInstance().registerGattResponse(this);

        mSendQueue = new ArrayList<>(); // 发送队列
        mQueueSendState = false;
        mBlockArray = new ArrayList<>();

        mBleStateListeners = new ArrayList<>(); // app连接状态
        mTimeOutHandler = new Handler();
    }

    public void registerRealDataCallBack(NeyroxBleRealDataResponse dataCallBack) {
        mBleRealDataResponse = dataCallBack;
    }

    public void registerStopRecordCallBack(NeyroxBleDataResponse dataCallBack) {
        mBleStopRecordResponse = dataCallBack;
    }

    public void registerRealTypeCallBack(NeyroxBleDataResponse dataCallBack) {
        mBleDeviceToAppResponse = dataCallBack;
    }

    /**
     * Stores the callback and reports the current state at once: 0 for state 10, 1 for states 3
     * and below, nothing for the states between.
     */
    public void setConnectResponse(NeuroBLEConnectResponse bleConnectResponse) {
        mBleConnectResponse = bleConnectResponse;
        if (mBleConnectResponse == null) {
            return;
        }
        if (mBleStateCode == 10) {
            mBleConnectResponse.onConnectResponse(0);
        } else if (mBleStateCode <= 3) {
            mBleConnectResponse.onConnectResponse(1);
        }
    }

    public int connectState() {
        return mBleStateCode;
    }

    /**
     * 打包指令（类型、长度、数据、CRC16）并发送给蓝牙
     *
     * @param dataType 指令类型
     * @param value    用于发送给蓝牙传递的值
     */
    public void sendData2Device(int dataType, byte[] value) {
        if (OTAFileManager.getInstance().isDfuModeEnabled()) {
            return;
        }
        // Frame layout: type high and low byte, total length little-endian (including these 4
        // bytes and the 2 CRC bytes), payload, then a CRC16 over everything before it, low byte
        // first. Example: type 256 with payload {a, b} gives 8 bytes: 0x01 0x00 0x08 0x00 a b
        // crcLow crcHigh.
        byte[] data = new byte[(value.length + 6)];
        int dataLen = data.length;
        data[0] = (byte) ((dataType >> 8) & 255);
        data[1] = (byte) (dataType & 255);
        data[2] = (byte) (dataLen & 255);
        data[3] = (byte) ((dataLen >> 8) & 255);
        System.arraycopy(value, 0, data, 4, value.length);

        int dataState = NeyroxByteUtil.crc16_compute(data, dataLen - 2);
        data[dataLen - 2] = (byte) (dataState & 255);
        data[dataLen - 1] = (byte) ((dataState >> 8) & 255);
        // Writes go out directly, but marking one as pending stops frontQueue until
        // bleOnCharacteristicWrite clears the flag.
        isGattWriteCallBackFinish = false;
        // Dial frames 2305, and 32258 when a chip scheme other than 0 was saved, go through
        // gatt2WriteData; everything else goes through gattWriteData.
        if (dataType == 2305 || (NeyroxSettings.getInstance().getChipScheme() != 0 && dataType == 32258)) {
            NeyroxBLEDevice.getInstance().gatt2WriteData(data);
        } else {
            NeyroxBLEDevice.getInstance().gattWriteData(data);
        }
    }

    public void sendSingleData2Device(int dataType, byte[] data, int level, NeyroxBleDataResponse response) {
        // Queues one request as groupType 1 with its priority level and callback. Two types are
        // handled differently. A stop (2304 with first byte 0) is never queued: it removes waiting
        // uploads or pauses the running one. A 32257 request while another is queued only replaces
        // the active callback.
        NeyroxSendBean bean = new NeyroxSendBean(data, level, response);
        bean.dataType = dataType;
        bean.groupType = 1;
        if (dataType == 2304 && data.length > 0 && data[0] == 0) {
            // If the upload is not the head, all queued 2304 beans are removed. If it is the head,
            // isWatchDialPause makes next() send the stop before the next frame.
            if (mSendQueue.size() <= 0 || mSendQueue.get(0).dataType != 2304) {
                ArrayList<NeyroxSendBean> removeList = new ArrayList<>();
                int frameCount = mSendQueue.size();
                for (int i = 0; i < frameCount; i++) {
                    if (mSendQueue.get(i).dataType == 2304) {
                        removeList.add(mSendQueue.get(i));
                    }
                }
                for (int i2 = 0; i2 < removeList.size(); i2++) {
                    mSendQueue.remove(removeList.get(i2));
                }
            } else {
                this.isWatchDialPause = true;
            }
        } else {
            if (dataType == 32257) {
                for (int i3 = 0; i3 < mSendQueue.size(); i3++) {
                    if (mSendQueue.get(i3).dataType == 32257) {
                        sendingDataResponse = response;
                        return;
                    }
                }
            }
            pushQueue(bean);
        }
    }

    /**
     * Queues a request with an explicit groupType, which selects the multi-step handling in the
     * packet handlers. For example, 4, 6 and 13 page through collection summaries and 10 follows
     * the 779/777 sequence in packetAppControlHandle.
     */
    public void sendDataType2Device(int dataType, int groupType, byte[] data, int level, NeyroxBleDataResponse response) {
        NeyroxSendBean send = new NeyroxSendBean(data, level, response);
        send.groupType = groupType;
        send.dataType = dataType;
        pushQueue(send);
    }

    /**
     * Drops every pending request without callbacks and clears the pending-write flag, so the next
     * push sends at once. The final popQueue on the empty queue only takes and returns the permit.
     */
    public void resetQueue() {
        mQueueSendState = false;
        isGattWriteCallBackFinish = true;
        if (mSendQueue == null) {
            mSendQueue = new ArrayList<>();
        }
        mSendQueue.clear();
        popQueue();
    }

    public void setOta(boolean ota) {
        isOta = ota;
    }

    public void setForceOta(boolean forceOta) {
        isForceOta = forceOta;
    }

    /**
     * Receives state codes from NeyroxBLEDevice and from the setup steps. States 6, 8 and 10 clear
     * the queue and stop streaming. Every state is stored and sent to the listeners, 10 reports 0
     * and 3 or lower reports 1 to the connect callback, and state 9 starts setup by queuing the
     * current time as 256.
     */
    @Override
    public void bleStateResponse(int connectState) {
        NeyroxLog.log("connectState==" + connectState);
        if (connectState == 6 || connectState == 10 || connectState == 8) {
            isRecvRealEcging = false;
            resetQueue();
        }
        try {
            mBleStateCode = connectState;
            for (NeuroBLEConnectResponse response : mBleStateListeners) {
                response.onConnectResponse(mBleStateCode);
            }

            if(mBleStateCode == 10 && mBleConnectResponse!=null){
                mBleConnectResponse.onConnectResponse(0);
            }

            if (mBleConnectResponse != null && mBleStateCode <= 3) {
                mBleConnectResponse.onConnectResponse(1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mBleStateCode == 9) {
            sendSingleData2Device(256, NeyroxTimeUtil.makeBleTimeNow(), 2, null);
        }
    }

    /**
     * 向蓝牙写入指令之后的回调
     *
     * @param status
     * @param value
     * @param UUID
     */
    @Override
    public void bleOnCharacteristicWrite(int status, byte[] value, String UUID) {
        // Called when a write completes. Completion on CHAR_AE01 pops the head. For other
        // characteristics, a dial frame (first bytes 9, 1 for 2305, or 126, 2 for 32258) calls
        // next() and skips the queue steps below. Otherwise a deferred resend runs, or the head is
        // popped if already answered (dataSendFinish), or it is given its next frame.
        try {
            if (NeyroxGattAttributes.CHAR_AE01.equals(UUID)) {
                isGattWriteCallBackFinish = true;
                popQueue();
            } else {
                boolean isFinish = true;
                if (value != null && value.length > 1) {
                    byte cmdType = value[0];
                    if (value.length >= 2 && cmdType == 9 && value[1] == 1 || cmdType == 126 && value[1] == 2) {
                        next();
                        isFinish = false;
                    }
                }
                if (this.needFrontQueueRepeat) {
                    isGattWriteCallBackFinish = true;
                    frontQueue();
                } else if (isFinish) {
                    isGattWriteCallBackFinish = true;
                    if (mSendQueue != null && mSendQueue.size() > 0) {
                        if (mSendQueue.get(0).dataSendFinish) {
                            popQueue();
                        } else {
                            frontQueue();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuild state for bleDataResponse: the bytes of a split frame so far, and whether the next
     * notification continues it rather than starting a new frame.
     */
    private byte[] partialFrame;
    private boolean isCollectingFrame;

    /**
     * Passes values computed by NeyroxTools to the real-data callback: HRV as 1778 and RR as 1777,
     * each with value and time_ms. Other types are ignored.
     */
    private NeyroxToolsListener neyroxToolsListener = new NeyroxToolsListener() {
        @Override
        public void onGotData(int type, float value, long timeMs) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("code", 0);
            map.put("data", value);
            map.put("time_ms", timeMs);
            if (type == NeyroxTools.TYPE_HRV) {
                try {
                    map.put("dataType", 1778);
                    if (mBleRealDataResponse != null) {
                        mBleRealDataResponse.onRealDataResponse(1778, map);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (type == NeyroxTools.TYPE_RR) {
                try {
                    map.put("dataType", 1777);
                    if (mBleRealDataResponse != null) {
                        mBleRealDataResponse.onRealDataResponse(1777, map);
                    }

                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    };

    /**
     * Sets the file the next dial upload reads. packetDialHandle takes its length when the device
     * accepts the start, so it must be set before then.
     */
    public static void setWatchDialDownloadData(byte[] watchDialDownloadData) {
        NeyroxClientImpl.watchDialDownloadData = watchDialDownloadData;
    }

    /**
     * Created in init; both timeout Runnables are posted to it.
     */
    private Handler mTimeOutHandler;
    /**
     * Consecutive reply timeouts for the current head. popQueue and error replies reset it.
     */
    private int mEndTimeOutCount;
    private Runnable mTimeRunnable;
    /**
     * Counts ECG timeout runs; reset to 0 when the fourth run ends streaming.
     */
    private int mEndEcgTimeOutCount;
    private static byte[] watchDialDownloadData;
    private Runnable mEndEcgTestOut;

    /**
     * Size from file-transfer command 7, compared with the size in command 39.
     */
    private int fileSize;
    /**
     * Upload state for next(): dialLength is the file size and dialSize the block size.
     * currentDataIndex is the next byte to send and oldDataIndex the start of the current block.
     * remainderPackage counts the blocks left, including the current one, and dialIndex the frames
     * already sent from it.
     */
    private int dialLength;
    private int dialSize = 1024*4; // 4KB
    private int currentDataIndex;
    private int remainderPackage;
    private int oldDataIndex;
    private int dialIndex;
}
