/*
 * Keeps the ECG and RR measurement in progress and a cache of finished measurements, and replays
 * cached measurements to listeners. A caller calls initLoad, then setCurrentEcgFreq, feeds samples
 * through addEcgRecord and addRRRecord, and calls saveCurrentEcgForLoad to append the current
 * records to two bounded lists. A load call takes the oldest cached record and streams it on a
 * shared AsyncLoadTask as Start, Header, State and RecordData pairs per pack, then Stop. Each
 * event goes to both the state listener and the per-call response. The matching complete method
 * then drops that oldest record from its list.
 */
package com.lanralix.neurosdk.measure;

import com.lanralix.neurosdk.NeuroBLEDataResponse;
import com.lanralix.neurosdk.data.DataRecordEcg;
import com.lanralix.neurosdk.data.DataRecordRR;
import com.lanralix.neurosdk.def.NeuroCode;
import com.lanralix.neurosdk.neuro.ble.NeuroBLEAppStateListener;
import com.lanralix.neurosdk.neyrox.tools.NeyroxTools;
import com.lanralix.neurosdk.utils.AsyncLoadTask;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * ECG data saver
 *
 */
public class EcgStorage {

    /*
     * Static part
     */

    /**
     * Maximum numbers of cached records
     */
    public static final int MAX_ECG_RECORDS_CNT = 100;

    /**
     * Created lazily by getInstance; every caller then shares this one object and its caches.
     */
    private static EcgStorage instance = null;

    /**
     * Get instance of class
     *
     * @return Instance of class
     */
    public static EcgStorage getInstance() {
        // Only the first call constructs the object; later calls return the same one.
        if (instance == null) {
            instance = new EcgStorage();
        }
        return instance;
    }

    /*
     * Non static part
     */

    private ArrayList<DataRecordEcg> ecgList = new ArrayList<>();
    /**
     * Both cache lists are ordered oldest first: saves append at the end and evictions and
     * completed loads remove index 0.
     */
    private ArrayList<DataRecordRR> rrList = new ArrayList<>();

    /**
     * Initialized at construction so the getters below read a non-null record even before initLoad
     * is called.
     */
    private DataRecordEcg currentEcg = new DataRecordEcg();
    private DataRecordRR currentRr = new DataRecordRR();

    /**
     * Start new measurement for ECG and RR data
     */
    public void initLoad() {
        // Fresh objects are created instead of clearing the old ones, because
        // saveCurrentEcgForLoad stores these very objects in the cache lists, and clearing them
        // would wipe cached measurements.
        currentEcg = new DataRecordEcg();
        currentRr = new DataRecordRR();
        // The time is read once and passed to both records, so the ECG and RR records of one
        // measurement are initialized from the same instant.
        long nowTime = NeyroxTools.getTimeNow();
        currentEcg.initialize(nowTime);
        currentRr.initialize(nowTime);
        currentEcg.clearBeforeLoadData();
        currentRr.clearBeforeLoadData();
    }

    /**
     * Set parameters for measurement ECG data
     *
     * @param ecgFreq Measurement frequency level
     */
    public void setCurrentEcgFreq(int ecgFreq) {
        // NeyroxTools is reinitialised for each measurement, so each starts its own RR search.
        NeyroxTools.getInstance().init(ecgFreq);
        // The rate is kept on the record for saving and also in loadedEcgFreq, so
        // getEcgDataLoadFreq reports it until a cache load overwrites it.
        currentEcg.ecgMeasureFreq = ecgFreq;
        loadedEcgFreq = ecgFreq;
    }

    /**
     * Get current measurement frequency
     *
     * @return Frequency
     */
    public int getEcgCurrentFreq() {
        // Same value as getLastEcgMeasureFreq, narrowed to int.
        return (int)currentEcg.ecgMeasureFreq;
    }

    /**
     * Add new RR interval record
     *
     * @param rrVal     New RR value
     * @param timeStamp Timestamp
     */
    public void addRRRecord(int rrVal, long timeStamp) {
        currentRr.addRRRealTimeData(rrVal, timeStamp);
    }

    /**
     * Add data to measured ECG signal
     *
     * @param ecgValues New ECG values
     */
    public void addEcgRecord(ArrayList<Integer> ecgValues) {
        currentEcg.addEcgRecord(ecgValues);
    }

    /**
     * Get ECG data for visual display
     *
     * @return Normalized data for visual view
     */
    public String getEcgRealTimeS() {
        return currentEcg.getEcgRealTimeS();
    }

    /**
     * If exists measured data in cache
     *
     * @return True if exists
     */
    public boolean hasCurrentEcgData() {
        // Used by saveCurrentEcgForLoad, so an ECG record without samples is never cached.
        return currentEcg.ecgMeasureList.size() > 0;
    }

    /**
     * If exists measured data in cache
     *
     * @return True if exists
     */
    public boolean hasCurrentRRData() {
        return currentRr.rrMeasureList.size() > 0;
    }

    /**
     * Get current measured ECG data
     *
     * @return Values of measured ECG signal
     */
    public ArrayList<Integer> getLastEcgMeasureList() {
        // Returns the record's own list, so changes made by the caller alter the stored
        // measurement and any cached copy of it.
        return currentEcg.ecgMeasureList;
    }

    /**
     * Get current measured RR data
     *
     * @return Values of measured RR signal
     */
    public ArrayList<MeasDataPoint> getLastRRMeasureList() {
        return currentRr.rrMeasureList;
    }

    /**
     * Get time of current measurement start
     *
     * @return Timestamp
     */
    public long getLastEcgMeasureStartTime() {
        return currentEcg.ecgMeasureStartTimeMs;
    }

    /**
     * Get current measurement frequency
     *
     * @return Frequency
     */
    public long getLastEcgMeasureFreq() {
        return currentEcg.ecgMeasureFreq;
    }

    /**
     * Minimum value of RR
     *
     * @return RR value in ms
     */
    public double getMinRRX() {
        return currentRr.getMinRRX();
    }

    /**
     * Maximum value of RR
     *
     * @return RR value in ms
     */
    public double getMaxRRX() {
        return currentRr.getMaxRRX();
    }

    /**
     * Heart rate value
     *
     * @return HR value
     */
    public double getHRV() {
        return currentRr.getHRV();
    }

    /**
     * If exists HR
     *
     * @return True id exists
     */
    public boolean hasCurrentHRV() {
        return currentRr.hasCurrentHRV();
    }

    /**
     * Reset HR
     */
    public void resetCurrentHRV() {
        currentRr.resetCurrentHRV();
    }

    /**
     * Get count of ECG records
     *
     * @return ECG records count
     */
    public int getEcgRecordsCount() {
        // Counts cached measurements only; the record still being filled is not included until it
        // is saved.
        return ecgList.size();
    }

    /**
     * Get count of RR records
     *
     * @return RR records count
     */
    public int getRRRecordsCount() {
        return rrList.size();
    }

    /**
     * Save measured data in cache
     */
    public void saveCurrentEcgForLoad() {
        // ECG and RR are handled independently, so one can be cached while the other is skipped
        // because it is empty or already present.
        if (hasCurrentEcgData()) {
            boolean savable = true;
            // A cached record with the same start time means this measurement was already saved,
            // for example on a second call without a new initLoad, so it is not added twice.
            for (int i = 0; i < ecgList.size(); i++) {
                DataRecordEcg ecgRecord = ecgList.get(i);
                if (ecgRecord.ecgMeasureStartTimeMs == currentEcg.ecgMeasureStartTimeMs) {
                    savable = false;
                    break;
                }
            }
            if (savable) {
                // Removes the oldest records until there is room: with 100 cached records one is
                // dropped and the new one appended, leaving 100.
                while (ecgList.size() >= MAX_ECG_RECORDS_CNT) {
                    ecgList.remove(0);
                }
                ecgList.add(currentEcg);
            }
        }
        if (hasCurrentRRData()) {
            boolean savable = true;
            for (int i = 0; i < rrList.size(); i++) {
                DataRecordRR rrRecord = rrList.get(i);
                // RR duplicates are detected through the record's ecgMeasureStartTime field, not
                // ecgMeasureStartTimeMs as for ECG.
                if (rrRecord.ecgMeasureStartTime == currentRr.ecgMeasureStartTime) {
                    savable = false;
                    break;
                }
            }
            if (savable) {
                while (rrList.size() >= MAX_ECG_RECORDS_CNT) {
                    rrList.remove(0);
                }
                rrList.add(currentRr);
            }
        }
    }

    /*
     * Data load part
     */

    private int packSizeDataLoad = 100;

    /**
     * Set size of import pack of data
     *
     * @param packSize Pack size
     */
    public void setDataLoadSettings(int packSize) {
        // The value is not checked: with 0 or less every added value already meets the size test,
        // so each value is sent as its own pack.
        packSizeDataLoad = packSize;
    }

    /**
     * Get size of import pack of data
     *
     * @return Pack size
     */
    public int getDataLoadSettings() {
        return packSizeDataLoad;
    }

    /**
     * May stay null; every event is delivered only to whichever of this listener and the per-call
     * response is non-null.
     */
    private NeuroBLEAppStateListener stateListener = null;

    /**
     * Import application state handler
     *
     * @param stateListener State handler
     */
    public void setStateListener(NeuroBLEAppStateListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * Get frequency of importing data
     *
     * @return Frequency
     */
    public int getEcgDataLoadFreq() {
        // Holds the rate from setCurrentEcgFreq, the cached record's rate during an ECG load, or
        // 250 after a load request on an empty cache.
        return loadedEcgFreq;
    }

    /**
     * The ECG and RR loads share this task: each start method installs its own listener on it, and
     * both stop methods stop the same task.
     */
    private AsyncLoadTask loadTask = new AsyncLoadTask();

    /**
     * Always set to 0 by the start method, so the oldest cached ECG record is the one loaded and
     * later removed.
     */
    private int loadedEcgIndex = 0;
    private int loadedEcgFreq = 250;

    /**
     * Replaced on every start call and read by the task body when it runs, so a newer start call
     * redirects events of a load still running.
     */
    private NeuroBLEDataResponse dataLoadResponse = null;

    /**
     * Start load ECG from cache
     *
     * @param response Load data response handler
     */
    public void ecgMeasureStartLoadData(NeuroBLEDataResponse response) {
        dataLoadResponse = response;
        // With nothing cached, only a Stop event with error true is sent, the load rate falls back
        // to 250 and no task is started.
        if (ecgList.size() == 0) {
            loadedEcgFreq = 250;
            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("error", true);
            parameters.put("type", NeuroCode.LOAD_DATA_TYPE_ECG);
            if (stateListener != null) {
                stateListener.onLoadData(NeuroCode.Code_LoadStop, parameters);
            }
            if (dataLoadResponse != null) {
                dataLoadResponse.onDataResponse(NeuroCode.Code_LoadStop, parameters);
            }
        } else {
            loadedEcgIndex = 0;
            final DataRecordEcg loadEcgRecord = ecgList.get(loadedEcgIndex);
            // Set before any event is sent, so listeners can read the record's sample rate through
            // getEcgDataLoadFreq during the load.
            loadedEcgFreq = (int)loadEcgRecord.ecgMeasureFreq;
            // Start carries no parameters; the Header that follows announces the total sample
            // count before any data is sent.
            if (stateListener != null) {
                stateListener.onLoadData(NeuroCode.Code_LoadStart, null);
            }
            if (dataLoadResponse != null) {
                dataLoadResponse.onDataResponse(NeuroCode.Code_LoadStart, null);
            }
            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("size", loadEcgRecord.ecgMeasureList.size());
            parameters.put("type", NeuroCode.LOAD_DATA_TYPE_ECG);
            if (stateListener != null) {
                stateListener.onLoadData(NeuroCode.Code_LoadHeader, parameters);
            }
            if (dataLoadResponse != null) {
                dataLoadResponse.onDataResponse(NeuroCode.Code_LoadHeader, parameters);
            }
            loadTask.setListener(new AsyncLoadTask.Listener() {
                @Override
                public void doTask() {
                    try {
                        int ecgBufferIndex = 0;
                        ArrayList<Integer> ecgBuffer = new ArrayList<>();
                        // isRunning is checked before each value, so ecgMeasureStopLoadData ends
                        // the loop early; the Stop event below is still sent.
                        for (int i = 0; i < loadEcgRecord.ecgMeasureList.size() && loadTask.isRunning(); i++) {
                            ecgBuffer.add(loadEcgRecord.ecgMeasureList.get(i));
                            // Example with 250 samples and pack size 100: full packs go out at i =
                            // 99 with address 0 and at i = 199 with address 100, and the remaining
                            // 50 values are sent after the loop with address 200.
                            if (ecgBuffer.size() >= packSizeDataLoad) {
                                HashMap<String, Object> parameters = new HashMap<>();
                                parameters.put("size", loadEcgRecord.ecgMeasureList.size());
                                parameters.put("address", ecgBufferIndex);
                                // Updated after the current address is stored, so the next pack's
                                // address is the index just past this pack's last value.
                                ecgBufferIndex = i + 1;
                                parameters.put("date_start", loadEcgRecord.ecgMeasureStartTimeMs);
                                parameters.put("step", 2);
                                parameters.put("type", NeuroCode.LOAD_DATA_TYPE_ECG);
                                if (stateListener != null) {
                                    stateListener.onLoadData(NeuroCode.Code_LoadState, parameters);
                                }
                                if (dataLoadResponse != null) {
                                    dataLoadResponse.onDataResponse(NeuroCode.Code_LoadState, parameters);
                                }
                                parameters = new HashMap<>();
                                // The same buffer object is sent each time and cleared after the
                                // callbacks return, so a receiver that keeps data beyond the
                                // callback must copy it.
                                parameters.put("data", ecgBuffer);
                                parameters.put("type", NeuroCode.LOAD_DATA_TYPE_ECG);
                                if (stateListener != null) {
                                    stateListener.onLoadData(NeuroCode.Code_LoadRecordData, parameters);
                                }
                                if (dataLoadResponse != null) {
                                    dataLoadResponse.onDataResponse(NeuroCode.Code_LoadRecordData, parameters);
                                }
                                ecgBuffer.clear();
                            }
                        }
                        // Sends the final partial pack; with a sample count that is an exact
                        // multiple of the pack size the buffer is empty here and nothing extra is
                        // sent.
                        if (ecgBuffer.size() > 0) {
                            HashMap<String, Object> parameters = new HashMap<>();
                            parameters.put("size", loadEcgRecord.ecgMeasureList.size());
                            parameters.put("address", ecgBufferIndex);
                            parameters.put("date_start", loadEcgRecord.ecgMeasureStartTimeMs);
                            parameters.put("step", 2);
                            parameters.put("type", NeuroCode.LOAD_DATA_TYPE_ECG);
                            if (stateListener != null) {
                                stateListener.onLoadData(NeuroCode.Code_LoadState, parameters);
                            }
                            if (dataLoadResponse != null) {
                                dataLoadResponse.onDataResponse(NeuroCode.Code_LoadState, parameters);
                            }
                            parameters = new HashMap<>();
                            parameters.put("data", ecgBuffer);
                            parameters.put("type", NeuroCode.LOAD_DATA_TYPE_ECG);
                            if (stateListener != null) {
                                stateListener.onLoadData(NeuroCode.Code_LoadRecordData, parameters);
                            }
                            if (dataLoadResponse != null) {
                                dataLoadResponse.onDataResponse(NeuroCode.Code_LoadRecordData, parameters);
                            }
                        }
                    } catch (Exception ex) {
                        // Any exception only gets printed, and control still falls through to the
                        // Stop event below.
                        ex.printStackTrace();
                    }
                    // Stop reports error false whether the record was sent fully, cut short by a
                    // stop call or interrupted by an exception.
                    HashMap<String, Object> parameters = new HashMap<>();
                    parameters.put("error", false);
                    parameters.put("type", NeuroCode.LOAD_DATA_TYPE_ECG);
                    if (stateListener != null) {
                        stateListener.onLoadData(NeuroCode.Code_LoadStop, parameters);
                    }
                    if (dataLoadResponse != null) {
                        dataLoadResponse.onDataResponse(NeuroCode.Code_LoadStop, parameters);
                    }
                }
            });
            // Events from here on come from the task's doTask rather than from this call.
            loadTask.start();
        }
    }

    /**
     * Interrupt loading ECG data from cache
     */
    public void ecgMeasureStopLoadData() {
        // Only clears the running state; the loop ends at its next isRunning check and then still
        // sends Stop.
        loadTask.stop();
    }

    /**
     * Triggered when loading ECG from cache was complated
     */
    public void ecgMeasureLoadDataComplete() {
        // Removes the oldest cached ECG record; on an empty list size minus one is -1, so nothing
        // happens. It does not check whether a load actually finished.
        if (loadedEcgIndex <= ecgList.size() - 1) {
            ecgList.remove(loadedEcgIndex);
        }
    }

    /**
     * Always set to 0 by rrStartLoadData, so the oldest cached RR record is loaded and later
     * removed.
     */
    private int loadedRrIndex = 0;

    /**
     * Start load RR from cache
     *
     * @param response Import data response handler
     */
    public void rrStartLoadData(NeuroBLEDataResponse response) {
        dataLoadResponse = response;
        // Mirrors the ECG case, except no sample rate is reset or taken from the record.
        if (rrList.size() == 0) {
            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("error", true);
            parameters.put("type", NeuroCode.LOAD_DATA_TYPE_RR);
            if (stateListener != null) {
                stateListener.onLoadData(NeuroCode.Code_LoadStop, parameters);
            }
            if (dataLoadResponse != null) {
                dataLoadResponse.onDataResponse(NeuroCode.Code_LoadStop, parameters);
            }
        } else {
            loadedRrIndex = 0;
            // RR events follow the ECG order: Start, Header with the point count, State and
            // RecordData per pack, then Stop.
            final DataRecordRR loadRRRecord = rrList.get(loadedRrIndex);

            if (stateListener != null) {
                stateListener.onLoadData(NeuroCode.Code_LoadStart, null);
            }
            if (dataLoadResponse != null) {
                dataLoadResponse.onDataResponse(NeuroCode.Code_LoadStart, null);
            }
            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("size", loadRRRecord.rrMeasureList.size());
            parameters.put("type", NeuroCode.LOAD_DATA_TYPE_RR);
            if (stateListener != null) {
                stateListener.onLoadData(NeuroCode.Code_LoadHeader, parameters);
            }
            if (dataLoadResponse != null) {
                dataLoadResponse.onDataResponse(NeuroCode.Code_LoadHeader, parameters);
            }
            loadTask.setListener(new AsyncLoadTask.Listener() {
                @Override
                public void doTask() {
                    try {
                        int rrBufferIndex = 0;
                        ArrayList<MeasDataPoint> rrBuffer = new ArrayList<>();
                        // Packs are built exactly as for ECG: addresses step by the pack size, and
                        // a stop call ends the loop early.
                        for (int i = 0; i < loadRRRecord.rrMeasureList.size() && loadTask.isRunning(); i++) {
                            rrBuffer.add(loadRRRecord.rrMeasureList.get(i));
                            if (rrBuffer.size() >= packSizeDataLoad) {
                                HashMap<String, Object> parameters = new HashMap<>();
                                parameters.put("size", loadRRRecord.rrMeasureList.size());
                                parameters.put("address", rrBufferIndex);
                                rrBufferIndex = i + 1;
                                // The start time comes from the RR record's ecgMeasureStartTime
                                // field, the same one used for duplicate detection when saving.
                                parameters.put("date_start", loadRRRecord.ecgMeasureStartTime);
                                parameters.put("step", 2);
                                parameters.put("type", NeuroCode.LOAD_DATA_TYPE_RR);
                                if (stateListener != null) {
                                    stateListener.onLoadData(NeuroCode.Code_LoadState, parameters);
                                }
                                if (dataLoadResponse != null) {
                                    dataLoadResponse.onDataResponse(NeuroCode.Code_LoadState, parameters);
                                }
                                parameters = new HashMap<>();
                                // This buffer is reused and cleared after the callbacks return,
                                // like the ECG buffer.
                                parameters.put("data", rrBuffer);
                                parameters.put("type", NeuroCode.LOAD_DATA_TYPE_RR);
                                if (stateListener != null) {
                                    stateListener.onLoadData(NeuroCode.Code_LoadRecordData, parameters);
                                }
                                if (dataLoadResponse != null) {
                                    dataLoadResponse.onDataResponse(NeuroCode.Code_LoadRecordData, parameters);
                                }
                                rrBuffer.clear();
                            }
                        }
                        // Sends the leftover points when the count is not a multiple of the pack
                        // size.
                        if (rrBuffer.size() > 0) {
                            HashMap<String, Object> parameters = new HashMap<>();
                            parameters.put("size", loadRRRecord.rrMeasureList.size());
                            parameters.put("address", rrBufferIndex);
                            parameters.put("date_start", loadRRRecord.ecgMeasureStartTime);
                            parameters.put("step", 2);
                            parameters.put("type", NeuroCode.LOAD_DATA_TYPE_RR);
                            if (stateListener != null) {
                                stateListener.onLoadData(NeuroCode.Code_LoadState, parameters);
                            }
                            if (dataLoadResponse != null) {
                                dataLoadResponse.onDataResponse(NeuroCode.Code_LoadState, parameters);
                            }
                            parameters = new HashMap<>();
                            parameters.put("data", rrBuffer);
                            parameters.put("type", NeuroCode.LOAD_DATA_TYPE_RR);
                            if (stateListener != null) {
                                stateListener.onLoadData(NeuroCode.Code_LoadRecordData, parameters);
                            }
                            if (dataLoadResponse != null) {
                                dataLoadResponse.onDataResponse(NeuroCode.Code_LoadRecordData, parameters);
                            }
                        }
                    } catch (Exception ex) {
                        // As for ECG, the exception is printed and the Stop event is still sent.
                        ex.printStackTrace();
                    }
                    // error false is reported even when the load was stopped or failed part-way.
                    HashMap<String, Object> parameters = new HashMap<>();
                    parameters.put("error", false);
                    parameters.put("type", NeuroCode.LOAD_DATA_TYPE_RR);
                    if (stateListener != null) {
                        stateListener.onLoadData(NeuroCode.Code_LoadStop, parameters);
                    }
                    if (dataLoadResponse != null) {
                        dataLoadResponse.onDataResponse(NeuroCode.Code_LoadStop, parameters);
                    }
                }
            });
            // Uses the same task object as the ECG load, so starting one load replaces the
            // listener installed by the other.
            loadTask.start();
        }
    }

    /**
     * Interrupt loading RR data from cache
     */
    public void rrStopLoadData() {
        // Stops the shared task, whichever load is currently running on it.
        loadTask.stop();
    }

    /**
     * Triggered when loading RR from cache was complated
     */
    public void rrLoadDataComplete() {
        // Removes the oldest cached RR record if any; an empty list is left unchanged.
        if (loadedRrIndex <= rrList.size() - 1) {
            rrList.remove(loadedRrIndex);
        }
    }

}
