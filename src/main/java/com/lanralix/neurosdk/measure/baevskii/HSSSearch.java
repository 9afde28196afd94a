/*
 * Finds R peaks in a sample list and turns pairs of successive peaks into RR interval records.
 * setPoints must run first: it stores the samples and picks an amplitude scale. hssSearch then
 * feeds every sample, scaled to an integer, to QRSdet.qrsDetect and collects intervals into
 * hssValuesList. All state is static, so each search overwrites the list and result that earlier
 * callers may still hold.
 */
package com.lanralix.neurosdk.measure.baevskii;

import com.lanralix.neurosdk.measure.HSSValue;
import com.lanralix.neurosdk.measure.MeasDataPoint;
import com.lanralix.neurosdk.measure.QRSdet;

import java.util.ArrayList;

public class HSSSearch {
    /**
     * Running extremes of the samples seen. They start at 0 and -1, so maxMv never drops below 0
     * and minMv never rises above -1.
     */
    private static double maxMv;
    private static double minMv;

    private static void calcMaxMinMv(double w) {
        if (w > maxMv) maxMv = w;
        if (w < minMv) minMv = w;
    }

    /**
     * The sample is scaled by pointsMvCoef and then by 10000, so 0.5 with a coefficient of 1
     * becomes 5000. A positive return marks a detection and is used as that peak's delay in
     * samples.
     */
    private static int getRPeack(int tst) {
        double ecg_data_tek = points.get(tst).getY();
        calcMaxMinMv(ecg_data_tek);
        return QRSdet.qrsDetect((int)Math.round(ecg_data_tek*pointsMvCoef*10000.0), 0);
    }

    private static ArrayList<MeasDataPoint> points;
    private static double pointsMvCoef = 1.0;

    public static boolean timeSet = false;
    public static long time_start_sec = 0;
    public static long time_end_sec = 0;

    public static ArrayList<HSSValue> hssValuesList = new ArrayList<HSSValue>();
    public static HSSSearchResult HSSSearchResult = new HSSSearchResult();


    /**
     * The coefficient is 1/(max - min). Because the extremes start at 0 and -1, samples in
     * -0.3..1.2 give a span of 1.2 - (-1) = 2.2 and a coefficient of about 0.45.
     */
    public static void setPoints(ArrayList<MeasDataPoint> points) {
        HSSSearch.points = points;
        maxMv = 0;
        minMv = -1.0;
        for (int i=0; i<points.size(); i++) {
            calcMaxMinMv(points.get(i).getY());
        }
        double dMinMax = maxMv - minMv;

        if (dMinMax < 0) pointsMvCoef = 1.0;
        else pointsMvCoef = 1.0 / dMinMax;
        if (pointsMvCoef > 2.0) pointsMvCoef = 2.0;

    }

    /**
     * More than deltaT samples without a detection after the last peak (1500 at 1000 Hz) reset the
     * pairing, so no interval spans that gap.
     */
    public static void hssSearch(int freq, int HSSFreq) {
        maxMv = 0;
        minMv = -1.0;
        int Step = freq / HSSFreq;
        int QRSDetDelay1 = 0;
        int QRSDetDelay = 0;
        QRSdet.qrsDetInitAll(HSSFreq);
        QRSdet.qrsDetect(0, 1);
        QRSDetDelay = 0;
        HSSSearchResult.dMV = 0;
        hssValuesList.clear();
        int deltaT = (int) Math.round(1.5 * freq);

        int res;	//Результат вызова процедуры поиска R
        int iFoundR = 0;//кол-во найденных пиков
        int tFoundR1 = 0, tFoundR2 = 0;//время найденного R в точках
        int tTek = 0;//текущая точка времени
        //Основной цикл
        while (true) {
            if (iFoundR == 2) //если уже 2 пика найдены и нашли третий
            {
                //передвигам время
                tFoundR1 = tFoundR2;
                QRSDetDelay1 = QRSDetDelay;
                iFoundR = 1;
            }
            if (tTek >= points.size()) {
                QRSdet.QRSDet_finalize();
                HSSSearchResult.dMV = maxMv - minMv;
                return;
            }
            res = getRPeack(tTek);
            //Если пик R найден...
            if (res > 0) {
                // the last peak becomes the older one here too, so the first pair after a start or a
                // restart joins consecutive peaks
                tFoundR1 = tFoundR2;
                QRSDetDelay1 = QRSDetDelay;
                tFoundR2 = tTek;
                QRSDetDelay = res;
                iFoundR = iFoundR + 1;
                if (iFoundR > 2) iFoundR = 2;
                // After a detection the scan resumes at the next sample.
                tTek = tFoundR2 + 1;
            }
            else {
                if (tTek - tFoundR2 > deltaT) {
                    iFoundR = 0;
                }
                tTek = tTek + 1;
            }

            // The later peak must lie beyond its delay, so that t_stop is positive.
            if ((iFoundR == 2) && (tFoundR2 > QRSDetDelay)) {
                //успешно нашли 2 значения пика R
                double time_curr = points.get(tFoundR1 - QRSDetDelay1).getX();
                if ((!timeSet) || ((time_curr >= time_start_sec) && (time_curr <= time_end_sec))) {
                    HSSValue hssValue = new HSSValue();
                    hssValue.t_start = tFoundR1 - QRSDetDelay1;
                    hssValue.t_stop = tFoundR2 - QRSDetDelay;
                    // Sample positions are divided by freq to give seconds. For example, t_start
                    // 1200 and t_stop 2012 at 1000 Hz give 0.812 s, which is 812 ms and
                    // round(60/0.812) = 74 beats per minute.
                    hssValue.time_sec = (double)hssValue.t_start/freq;
                    hssValue.valueRRs = (double)(hssValue.t_stop - hssValue.t_start)/freq;
                    if (hssValue.valueRRs < 2.5) {			//ЧСС не менее 24 ударов в минуту
                        hssValue.valueRRms = Math.round(hssValue.valueRRs * 1000.0);
                        hssValue.valueHSS = (int)Math.round(60.0/hssValue.valueRRs);
                        hssValuesList.add(hssValue);
                    }
                }
            }
        }
    }

}
