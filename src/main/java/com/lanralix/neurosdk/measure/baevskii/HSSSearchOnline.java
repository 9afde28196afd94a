/*
 * Detects R peaks in an ECG stream one sample at a time. Each accepted pair of consecutive peaks
 * becomes an RR interval with heart rate, collected in hssValuesList. All state is static, so
 * start must run before update and only one session exists per process. update stores the sample
 * and feeds it to the QRSdet detector through getRPeack. On the sample that completes a pair, it
 * shifts both peak positions back by the detector's reported delays to build the value. Every 100
 * accepted intervals, getHRV condenses the newest block into a variability figure stored on that
 * value.
 */
package com.lanralix.neurosdk.measure.baevskii;

import com.lanralix.neurosdk.measure.HSSValue;
import com.lanralix.neurosdk.measure.MeasDataPoint;
import com.lanralix.neurosdk.measure.QRSdet;

import java.util.ArrayList;

public class HSSSearchOnline {
    public static final int HRV_ECG_RR_COUNT = 100;

    /**
     * Scales the stored value at index tst by pointsMvCoef and 10000 and rounds it for the
     * detector, e.g. after start 0.001 * 0.36 * 10000 = 3.6 becomes 4. A positive result marks a
     * peak, and update treats it as the delay in samples back to that peak.
     */
    private static int getRPeack(int tst) {
        double ecg_data_tek = points.get(tst).getY();
        return QRSdet.qrsDetect((int) Math.round(ecg_data_tek * pointsMvCoef * 10000), 0);
    }

    /**
     * Every sample since start, indexed by sample number; peak positions index into it, so it
     * grows for the whole session.
     */
    private static ArrayList<MeasDataPoint> points = new ArrayList<MeasDataPoint>();
    private static double pointsMvCoef = 1;
    private static int ecgFreq = 250;

    public static boolean timeSet = false;
    public static long time_start_sec = 0;
    public static long time_end_sec = 0;


    public static ArrayList<HSSValue> hssValuesList = new ArrayList<HSSValue>();

    // результаты поиска ССС
    public static HSSSearchResult HSSSearchResult = new HSSSearchResult();

    /**
     * Size of hssValuesList when HRV was last computed; getHRV starts from the entry after it.
     */
    private static int indexForHRV = 0;

    // задержка детектора R-зубцов
    private static int QRSDetDelay1 = 0;
    private static int QRSDetDelay = 0;
    /**
     * Number of samples without a peak after which pairing restarts: 1.5 s, so 375 at 250 Hz.
     */
    private static int deltaT;
    /**
     * Peaks in the current pair (0 to 2); tFoundR1 and tFoundR2 hold the detection indices of the
     * older and newer peak, and tTek holds the next sample to analyze.
     */
    private static int iFoundR;
    private static int tFoundR2;
    private static int tFoundR1;
    private static int tTek;

    public static boolean isStarted = false;

    public static void start (int freqEcg) {
        if (isStarted) {
            stop();
        }
        
        points = new ArrayList<MeasDataPoint>();
        pointsMvCoef = 0.36;
        ecgFreq = freqEcg;

        QRSdet.qrsDetInitAll(ecgFreq);
        // The second argument 1 is passed only here; getRPeack always passes 0.
        QRSdet.qrsDetect(0, 1);
        QRSDetDelay = 0;

        HSSSearchResult.dMV = 0;
        hssValuesList.clear();

        deltaT = (int) Math.round(1.5 * ecgFreq);
        iFoundR = 0;
        tFoundR2 = 0;
        tFoundR1 = 0;
        tTek = 0;

        isStarted = true;
        indexForHRV = 0;
    }

    /**
     * Splits successive RR differences since indexForHRV into runs of five. A run is examined only
     * when a further difference arrives, so the last run is never used (e.g. 4 of the 99
     * differences in a 100-value block), and the pair straddling the previous block is never
     * compared. Runs with a range of 150 ms or more are discarded. The result is the mean run
     * maximum, e.g. differences 10,20,30,40,50 give range 40 plus minimum 10 = 50 ms; it is 0 if
     * no run is kept.
     */
    public static int getHRV() {
        int i, dR, step = 0;
        int maxR = 0, minR = 10000;
        double HRV, sumHRV = 0, sumMinHRV = 0;
        int cntHRV = 0;

        for (i = indexForHRV + 1; i < hssValuesList.size(); i++) {
            if (step == 5) {
                step = 0;
                if (maxR - minR < 150) {
                    HRV = maxR - minR;
                    sumHRV += HRV;
                    cntHRV++;
                    sumMinHRV += minR;
                }
                // Sentinels, so the next run's first difference sets both bounds.
                maxR = 0;
                minR = 10000;
            }

            dR = (int) Math.abs(hssValuesList.get(i).valueRRms - hssValuesList.get(i - 1).valueRRms);
            if (dR > maxR) {
                maxR = dR;
            }
            if (dR < minR) {
                minR = dR;
            }
            step++;
        }

        if (cntHRV > 0) {
            return (int) (sumHRV / cntHRV + sumMinHRV / cntHRV);
        } else {
            return 0;
        }
    }

    /**
     * Takes one sample in volts and returns the interval it completes, or null. tTek equals
     * points.size() before the add, because each loop pass advances it by one until it reaches the
     * size; so x is the sample's time in seconds and, in practice, one sample is analyzed per
     * call.
     */
    public static HSSValue update (double ecgValueV) {
        HSSValue hssValue = null;

        // запоним точку в таблицу
        points.add(new MeasDataPoint(tTek * 1.0 / ecgFreq, ecgValueV));


        while (true) {
            // Reached on the pass after a pair was built; dropping the count to 1 keeps that pair
            // from being emitted twice.
            if (iFoundR == 2) {
                tFoundR1 = tFoundR2;
                QRSDetDelay1 = QRSDetDelay;
                iFoundR = 1;
            }

            // если данных для анализа больше нет
            if (tTek >= points.size()) {
                break;
            }


            // получаем сигнал от детектитора
            int res = getRPeack(tTek);


            // был найден R-зубец
            if (res > 0) {
                // the last peak becomes the older one here too, so the first pair after a start or a
                // restart joins consecutive peaks
                tFoundR1 = tFoundR2;
                QRSDetDelay1 = QRSDetDelay;
                tFoundR2 = tTek;
                QRSDetDelay = res;
                iFoundR++;
                if (iFoundR > 2) {
                    iFoundR = 2;
                }
                tTek = tFoundR2 + 1;
            }
            // R-зубец не был найден
            else {
                // если в течение [1,5 с] после последнего найденого R-зубца больше не было удара, начинаем сначала
                if (tTek - tFoundR2 > deltaT) {
                    iFoundR = 0;
                }
                // ищем дальше
                tTek++;
            }


            // если найдено два удара, то вычисляем новое значение
            if ((iFoundR == 2) && (tFoundR2 > QRSDetDelay)) {
                // Time in seconds of the older peak after removing its detector delay; with
                // timeSet, pairs starting outside the inclusive window are skipped and not
                // returned.
                double time_curr = points.get(tFoundR1 - QRSDetDelay1).getX();

                if (timeSet) {
                    if (!(time_curr >= time_start_sec && time_curr <= time_end_sec)) {
                        continue;
                    }
                }

                hssValue = new HSSValue();
                hssValue.t_start = tFoundR1 - QRSDetDelay1;
                hssValue.t_stop = tFoundR2 - QRSDetDelay;
                hssValue.time_sec = hssValue.t_start * 1.0 / ecgFreq;
                hssValue.time_ms = (long)(hssValue.time_sec * 1000.0);                
                // E.g. at 250 Hz, t_start 1000 and t_stop 1200 give 0.8 s, 800 ms and 75 beats per
                // minute.
                hssValue.valueRRs = (hssValue.t_stop - hssValue.t_start) * 1.0 / ecgFreq;


                // Accepts only 0.1 s < RR < 2.5 s, i.e. 24 to 600 bpm; rejected intervals are
                // neither listed nor returned.
                if (hssValue.valueRRs < 2.5 && hssValue.valueRRs > 0.1) {
                    hssValue.valueRRms = Math.round(hssValue.valueRRs * 1000);
                    hssValue.valueHSS = (int) Math.round(60.0 / hssValue.valueRRs);
                    hssValuesList.add(hssValue);

                    // Once 100 values have accrued since the last block, HRV is attached to this
                    // value and the block boundary moves to the list end.
                    if (hssValuesList.size() - indexForHRV >= HRV_ECG_RR_COUNT) {
                        hssValue.hrv = getHRV();
                        indexForHRV = hssValuesList.size();
                    }
                } else {
                    hssValue = null;
                }
            }
        }

        return hssValue;
    }

    /**
     * Finalizes the detector; start calls this first when a session is running, and the lists are
     * left as they are.
     */
    public static void stop() {
        QRSdet.QRSDet_finalize();
        isStarted = false;
    }
}
