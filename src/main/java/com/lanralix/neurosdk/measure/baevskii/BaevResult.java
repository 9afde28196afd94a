/*
 * Analyses one ECG record held as (time, value) samples. initialize stores the samples and
 * estimates the sample rate. doEcgRecordAnalize then runs a fixed chain: it builds RR histogram
 * bins, finds beats through the static HSSSearch, computes the mode-based indices once for the
 * latest window and again for each sliding window, builds the rhythmogram, and takes its spectrum.
 * The bins in varFreq are shared by both index passes, which overwrite their counts. After a
 * search, hssValues is the same list object as HSSSearch.hssValuesList, so the next search by any
 * caller replaces its contents.
 */
package com.lanralix.neurosdk.measure.baevskii;

import com.lanralix.neurosdk.measure.FFT;
import com.lanralix.neurosdk.measure.HSSValue;
import com.lanralix.neurosdk.measure.MeasDataPoint;
import com.lanralix.neurosdk.measure.SplineInterpolator;
import com.lanralix.neurosdk.neyrox.tools.NeyroxTools;

import java.util.ArrayList;
import java.util.List;

public class BaevResult {
    // Сигнал ЭКГ
    public int hss_count = 0;
    /**
     * Integer means of RR in ms and of beats per minute, truncated by the cast. They are only set
     * when at least one beat was found; otherwise they keep the zero from clear.
     */
    public int hss_aver_RR_ms = 0;
    public int hss_aver_HSS = 0;
    /**
     * Set from HSSSearch's dMV, the span between the highest and lowest sample seen during the
     * search.
     */
    public double maxMV = 0;
    public double hss_max = 0;
    public double hss_min = 0;
    public double RR_max = 0;
    public double RR_min = 0;
    /**
     * Band sums of spectrum magnitude written by calcSpectr. Each is reset there on every run and
     * not by clear.
     */
    public double HF = 0;
    public double LF = 0;
    public double VLF = 0;
    public double ULF = 0;
    public double SumF = 0;
    /**
     * Each is* flag marks whether the matching value was computed in the last run; a false flag
     * leaves the value at 0.
     */
    public boolean isHF;
    public boolean isLF;
    public boolean isVLF;
    public boolean isULF;
    public boolean isSumF;
    public double Mo;		//Мода
    public double AMo;	//Амплитуда моды
    public double DX;		//Вариационный размах
    public double IN;		//Индекс напряжения
    public double IVR; 	//Индекс вегетативного равновесия (отношение AMo к DX)
    public double PAPR;	//Показатель активности парасимпатического отдела системы
    public double VPR ;	//Коэффициент вегетативной реактивности
    public boolean isMo;
    public boolean isAMo;
    public boolean isDX;
    public boolean isIN;
    public boolean isIVR;
    public boolean isPAPR;
    public boolean isVPR;

    // Линии ЭКГ
    public ArrayList<HSSValue> hssValues = new ArrayList<HSSValue>();
    public ArrayList<MeasDataPoint> hssValuesDP = new ArrayList<MeasDataPoint>();
    /**
     * Pairs of (frequency in Hz, FFT magnitude divided by the 0 Hz magnitude), one per bin above 0
     * Hz up to 0.4 Hz.
     */
    public ArrayList<MeasDataPoint> spectrValues = new ArrayList<MeasDataPoint>();
    /**
     * Rhythmogram points: the start time of each interval in seconds paired with its RR length in
     * ms.
     */
    public ArrayList<MeasDataPoint> rkgValues = new ArrayList<MeasDataPoint>();
    public ArrayList<MeasDataPoint> krgValues = new ArrayList<MeasDataPoint>();
    public ArrayList<MeasDataPoint> varValues = new ArrayList<MeasDataPoint>();
    /**
     * One entry per sliding window filled by calcBaevskiiList.
     */
    public ArrayList<BaevVals> baevskiiList = new ArrayList<BaevVals>();

    // Сам класс
    private int ecg_analize_count = 100;
    /**
     * Samples per second of the ECG record. It stays at 1000 unless initialize can estimate it.
     */
    private int pointsFreq = 1000;

    // Конструктор
    public BaevResult(){
        clear();
    }

    public int getEcgAnalizeCount() { 
      return ecg_analize_count;
    }
    
    /**
     * The value is not checked and only takes effect at the next doEcgRecordAnalize.
     */
    public void setEcgAnalizeCount(int value) { 
      ecg_analize_count = value;
    }

    // Процедуры
    public void clear() {
        this.hss_count=0;
        this.hss_aver_RR_ms=0;
        this.hss_aver_HSS=0;
        this.hssValues.clear();
        this.spectrValues.clear();
        this.rkgValues.clear();
        this.krgValues.clear();
        this.varValues.clear();
        // A new list is assigned rather than cleared, so a list already handed out by
        // getBaevskiiList keeps its contents.
        baevskiiList = new ArrayList<BaevVals>();
        // Показатели вариабельности
        this.Mo	= 0;
        this.AMo = 0;
        this.DX = 0;
        this.IN = 0;
        this.IVR = 0;
        this.PAPR = 0;
        this.VPR = 0;
        this.isMo = false;
        this.isAMo = false;
        this.isDX = false;
        this.isIN = false;
        this.isIVR = false;
        this.isPAPR = false;
        this.isVPR = false;
    }

    /**
     * Number of intervals the last calcBaevskii call used: at most ecg_analize_count, fewer when
     * the record has fewer beats.
     */
    public int RRcnt = 0;

    /**
     * One histogram bin: inclusive RR bounds min..max in ms and the number of intervals that fell
     * in it.
     */
    private class FreqRR {
        public int min;
        public int max;
        public int cnt;
    }

    /**
     * With these defaults the bins cover 400..1299 ms in 18 steps of 50 ms.
     */
    private int analiz_baev_rr_max = 1300;
    private int analiz_baev_rr_min = 400;
    private int analiz_baev_rr_step = 50;
    private FreqRR []varFreq = null;
    private int varFreqCnt = 0;

    /**
     * Bin i covers min + i*step to min + i*step + step - 1. With the defaults, (1300-400)/50 = 18
     * bins, the last being 1250..1299. Integer division drops any partial bin at the top. A range
     * narrower than one step yields a single bin spanning the whole range. This must run before
     * either index pass, because both index varFreq directly.
     */
    void calcFreqRR() {
        varFreqCnt = (analiz_baev_rr_max - analiz_baev_rr_min)/analiz_baev_rr_step;
        if (varFreqCnt == 0) {
            varFreqCnt = varFreqCnt + 1;
            varFreq = new FreqRR[varFreqCnt];
            varFreq[0] = new FreqRR();
            varFreq[0].min = analiz_baev_rr_min;
            varFreq[0].max = analiz_baev_rr_max;
        }
        else {
            varFreq = new FreqRR[varFreqCnt];
            for (int i = 0; i <= varFreqCnt - 1; i++) {
                varFreq[i] = new FreqRR();
                varFreq[i].min = analiz_baev_rr_min + i*analiz_baev_rr_step;
                varFreq[i].max = analiz_baev_rr_min + analiz_baev_rr_step - 1 + i*analiz_baev_rr_step;
                varFreq[i].cnt = 0;
            }
        }
    }

    private ArrayList<FreqRR> freqRR = new ArrayList<FreqRR>();
    private static final boolean testFFT = false;

    /**
     * Computes the indices over the last ecg_analize_count intervals. Example: Mo 0.8 s, AMo 40 %
     * and DX 0.3 s give IN = 40/(2*0.8*0.3) ≈ 83.3, VPR = 1/(0.8*0.3) ≈ 4.17, IVR = 40/0.3 ≈ 133.3
     * and PAPR = 40/0.8 = 50.
     */
    private void calcBaevskii() {
        isMo = false;
        isAMo = false;
        isDX = false;
        isIN = false;
        isIVR = false;
        isPAPR = false;
        isVPR = false;
        if (hssValues.size() == 0) return;
        // For example, 250 intervals with a window of 100 give istart 150 and RRcnt 100.
        int istart = hssValues.size() - ecg_analize_count;
        if (istart < 0) istart = 0;
        RRcnt = hssValues.size() - istart;

        // Counts left over from the other pass, or from an earlier run, must be zeroed before
        // binning.
        for (int i=0; i<=varFreqCnt-1; i++)
            varFreq[i].cnt = 0;
        for (int i=istart; i<=hss_count-1; i++) {
            // Bin index by floor division: 812 ms gives (812-400)/50 = 8. Only indices
            // 0..varFreqCnt-1 are counted; intervals outside 400..1299 ms add nothing.
            int j = Math.floorDiv((int)(Math.round(hssValues.get(i).valueRRms) - analiz_baev_rr_min), analiz_baev_rr_step);
            if (j < varFreqCnt && j >= 0)
                varFreq[j].cnt++;
        }
        Mo = 0;
        int MoNo = 0;
        int maxCnt = 0;
        int cnt;
        // Strict > gives ties to the lowest bin. If every bin is empty the mode stays at bin 0.
        for (int i=0; i<varFreqCnt; i++) {
            cnt = varFreq[i].cnt;
            if (cnt > maxCnt)  {
                maxCnt = cnt;
                MoNo = i;
            }
        }
        if (varFreqCnt > 0) {
            // The mode is the lower edge of the busiest bin in seconds; for example, bin 8 gives
            // 800 ms, which is 0.8.
            Mo = varFreq[MoNo].min*0.001;
            isMo = true;
            cnt = 0;
            for (int i = 0; i < varFreqCnt; i++) {
                cnt = cnt + varFreq[i].cnt;
            }
            // AMo is the percentage of binned intervals that landed in the modal bin. Intervals
            // outside the bin range are left out of the denominator, so 40 of 100 binned intervals
            // give 40.
            AMo = varFreq[MoNo].cnt*100.0/cnt;
            isAMo = true;
        }
        // Unlike the histogram, the range DX takes in every interval of the window, including
        // those outside the bin bounds.
        double RRmax = hssValues.get(istart).valueRRms;
        double RRmin = hssValues.get(istart).valueRRms;
        for (int i=istart+1; i<hssValues.size(); i++) {
            double val = hssValues.get(i).valueRRms;
            if(RRmax < val) RRmax = val;
            if(RRmin > val) RRmin = val;
        }
        DX = (RRmax - RRmin)*0.001;
        isDX = true;
        // The 1 ms floor keeps the divisions by DX finite. When all RR values are equal, IN, VPR
        // and IVR stay unflagged.
        if (DX >= 0.001) {
            IN = AMo / (2.0 * Mo * DX);
            isIN = true;
            VPR = 1.0 / (Mo * DX);
            isVPR = true;
            IVR = AMo / DX;
            isIVR = true;
        }
        if (Mo > 0) {
            PAPR = AMo / Mo;
            isPAPR = true;
        }
    }



    /**
     * Windows are [istop - ecg_analize_count, istop) for istop from ecg_analize_count to size-1.
     * For example, 250 intervals and a window of 100 give 150 entries. The last interval therefore
     * only supplies a time and is never inside a window.
     */
    private void calcBaevskiiList() {
        baevskiiList = new ArrayList<BaevVals>();
        if (hssValues.size() == 0)	return;
        int istop = ecg_analize_count;
        // each window's time is taken from the element at istop, so it must exist
        if (istop >= hssValues.size())	return;
        do {
            // These locals shadow the fields of the same names, so this pass leaves the
            // latest-window results untouched.
            boolean isMo = false;
            double Mo = 0;		//Мода
            boolean isAMo = false;
            double AMo = 0;	//Амплитуда моды
            boolean isDX = false;
            double DX = 0;
            boolean isIN = false;
            double IN = 0;		//Индекс напряжения
            int istart = istop - ecg_analize_count;
            for (int i=0; i<=varFreqCnt-1; i++) {
                varFreq[i].cnt = 0;
            }
            for (int i=istart; i<istop; i++) {
                int j = Math.floorDiv((int)(Math.round(hssValues.get(i).valueRRms) - analiz_baev_rr_min), analiz_baev_rr_step);
                if (j < varFreqCnt && j >= 0)
                    varFreq[j].cnt++;
            }

            int cnt;
            int MoNo = 0;
            int maxCnt = 0;
            for (int i=0; i<varFreqCnt; i++) {
                cnt = varFreq[i].cnt;
                if (cnt > maxCnt)  {
                    maxCnt = cnt;
                    MoNo = i;
                }
            }
            if (varFreqCnt > 0) {
                Mo = varFreq[MoNo].min*0.001;
                isMo = true;
                cnt = 0;
                for (int i = 0; i < varFreqCnt; i++) {
                    cnt = cnt + varFreq[i].cnt;
                }
                AMo = varFreq[MoNo].cnt*100.0/cnt;
                isAMo = true;
            }
            double RRmax = hssValues.get(istart).valueRRms;
            double RRmin = hssValues.get(istart).valueRRms;
            for (int i=istart+1; i<istop; i++) {
                double val = hssValues.get(i).valueRRms;
                if(RRmax < val) RRmax = val;
                if(RRmin > val) RRmin = val;
            }
            DX = (RRmax - RRmin)*0.001;
            isDX = true;
            if (DX >= 0.001) {
                IN = AMo / (2.0 * Mo * DX);
                isIN = true;
            }
            // Values whose flag stayed false are stored as 0.
            BaevVals b = new BaevVals();
            if (isAMo) b.AMo = AMo;
            else
                b.AMo = 0;
            if (isMo) b.Mo = Mo;
            else
                b.Mo = 0;
            if (isDX) b.DX = DX;
            else
                b.DX = 0;
            if (isIN) b.pIN = IN;
            else
                b.pIN = 0;
            // The window's time is the start time of the interval that follows it.
            b.time_sec = hssValues.get(istop).time_sec;
            baevskiiList.add(b);
            istop = istop + 1;
        }while (istop < hssValues.size());
    }

    /**
     * This returns the live list, which the next analysis or clear replaces with a new one.
     */
    public ArrayList<BaevVals> getBaevskiiList() {
        return baevskiiList;
    }


    /**
     * Rebuilt from hssValues on every run, so it holds every detected interval, not just the
     * latest window.
     */
    private void calcRKG() {
        rkgValues.clear();
        for (int i = 0; i < hssValues.size(); i++) {
            rkgValues.add(new MeasDataPoint(hssValues.get(i).time_sec, hssValues.get(i).valueRRms));
        }
    }

    /**
     * The sample rate is passed as both arguments to HSSSearch. timeSet is turned off, so no
     * interval is dropped for its time. maxMV and hssValues then take the search's results.
     */
    public void analizeHSS() {
        HSSSearch.setPoints(points);
        HSSSearch.timeSet = false;
        HSSSearch.hssSearch(pointsFreq, pointsFreq);
        maxMV = HSSSearch.HSSSearchResult.dMV;
        hssValues = HSSSearch.hssValuesList;
        hss_count = hssValues.size();
        if (hss_count > 0) {
            double sumRR = 0;
            double sumHSS = 0;
            for (int i = 0; i < hssValues.size(); i++) {
                sumRR += hssValues.get(i).valueRRms;
                sumHSS += hssValues.get(i).valueHSS;
            }
            // For example, a mean RR of 812.6 ms is stored as 812.
            hss_aver_RR_ms = (int) (sumRR / hss_count);
            hss_aver_HSS = (int)(sumHSS / hss_count);
        }
    }

    /**
     * Band edges in Hz: ULF up to 0.015, VLF to 0.04, LF to 0.09 and HF to 0.4.
     */
    private static double analiz_baev_vlf_min = 0.015;
    private static double analiz_baev_lf_min  = 0.040;
    private static double analiz_baev_hf_min  = 0.090;
    private static double analiz_baev_hf_max  = 0.400;

    /**
     * A single object reused across runs and cleared at the start of each calcSpectr.
     */
    private SpectrViewInfo lastSpectrInfo = new SpectrViewInfo();
    // Частота передискретизации ритмограммы, Гц
    private static final double fRKGHz = 4.0;

    public SpectrViewInfo getLastSpectrInfo() {
        return lastSpectrInfo;
    }

    /**
     * Resamples the rhythmogram at 4 Hz and takes a 2048-point FFT, so df = 4/2048 ≈ 0.00195 Hz.
     * It then integrates magnitude over the bands by trapezoids. Only bins up to 0.4 Hz are
     * visited: bin 204 is about 0.398 Hz and bin 205 stops the loop.
     */
    private void calcSpectr() {
        spectrValues.clear();
        isSumF = false;
        isHF = false;
        isVLF = false;
        isLF = false;
        isULF = false;
        SumF = 0;
        HF = 0;
        VLF = 0;
        LF = 0;
        ULF = 0;
        double dt = 1 / fRKGHz;
        double[] b_signal = null;

        lastSpectrInfo.clear();

        try {
            b_signal = getSignalFromRKG();
            if (b_signal == null) {
                lastSpectrInfo.sSpectrText = "Спектр серд. ритма: - мало данных -";
                lastSpectrInfo.sSpectrTitle = "S/S(0)";
                return;
            }

            int fft_cnt = 2048;
            double new_signal[] = new double[fft_cnt];
            double b_signal_im[] = new double[fft_cnt];
            // A longer signal is cut to its first 2048 samples (512 s at 4 Hz), and a shorter one
            // is zero-padded.
            for (int i = 0; i < b_signal.length && i < fft_cnt; i++) {
                new_signal[i] = b_signal[i];
                b_signal_im[i] = 0;
            }
            for (int i = b_signal.length; i < fft_cnt; i++) {
                new_signal[i] = 0;
                b_signal_im[i] = 0;
            }
            lastSpectrInfo.sSpectrText = String.format("Спектр серд. ритма за %.0f сек", (b_signal.length * dt));
            FFT myFFT = new FFT(fft_cnt);
            // The transform runs in place, so both arrays then hold the real and imaginary parts
            // of each bin.
            myFFT.fft(new_signal, b_signal_im);
            double plast = 0;
            double flast = 0;
            double f;
            double p;
            double basePower = 1.0;
            double df = 1.0 / dt / fft_cnt;
            double fminVLF = analiz_baev_vlf_min;
            double fminLF = analiz_baev_lf_min;
            double fminHF = analiz_baev_hf_min;
            double fmaxHF = analiz_baev_hf_max;
            lastSpectrInfo.limitHerz = fmaxHF;
            for (int i = 0; i < fft_cnt / 2; i++) {
                f = 1.0 / dt * i / fft_cnt;
                if (f > lastSpectrInfo.limitHerz) break;
                p = Math.sqrt(new_signal[i] * new_signal[i] + b_signal_im[i] * b_signal_im[i]);
                if (i == 0) {
                    // The 0 Hz magnitude becomes the divisor for every plotted point. A near-zero
                    // value is replaced by 1 and the title switches to plain S.
                    basePower = p;
                    if (Math.abs(basePower) < 0.0000000000000001) {
                        basePower = 1.0;
                        lastSpectrInfo.sSpectrTitle = "S";
                    } else {
                        lastSpectrInfo.sSpectrTitle = "S/S(0)";
                    }
                } else {
                    spectrValues.add(new MeasDataPoint(f, p/basePower));
                    // The trapezoid height is the mean of this and the previous magnitude;
                    // magnitudes are summed, not squared. The DC bin is the record's mean level,
                    // not rhythm, so the first step from 0 Hz starts from 0.
                    double dp = (p+(i > 1 ? plast : 0))*0.5;
                    if (f <= fminVLF) {
                        ULF += df*dp;
                        isULF = true;
                    }
                    if ((f > fminVLF) && (f <= fminLF)) {
                        isVLF = true;
                        // When the previous bin lay below the edge, the trapezoid is split at the
                        // edge. Example: bin 7 is at 0.01367 Hz and bin 8 at 0.01563 Hz, so ULF
                        // gets (0.015-0.01367)*dp and VLF gets (0.01563-0.015)*dp.
                        if (flast < fminVLF) {
                            ULF += (fminVLF - flast)*dp;
                            isULF = true;
                            VLF += (f - fminVLF)*dp;
                        }
                        else VLF += df*dp;
                    }
                    if ((f > fminLF) && (f <= fminHF)) {
                        isLF = true;
                        // The same split happens at 0.04 Hz, between bin 20 (0.0391 Hz) and bin 21
                        // (0.0410 Hz).
                        if (flast < fminLF) {
                            VLF += (fminLF - flast)*dp;
                            isVLF = true;
                            LF += (f- fminLF)*dp;
                        }
                        else
                            LF += df*dp;
                    }
                    if ((f > fminHF) && (f <= fmaxHF)) {
                        isHF = true;
                        // The same split happens at 0.09 Hz, between bin 46 (0.0898 Hz) and bin 47
                        // (0.0918 Hz).
                        if (flast < fminHF) {
                            LF += (fminHF - flast)*dp;
                            isLF = true;
                            HF += (f - fminHF)*dp;
                        }
                        else HF += df*dp;
                    }
                    if ((f > fmaxHF) && (flast < fmaxHF)) {
                        isHF = true;
                        HF += (fmaxHF - flast)*dp;
                    }
                }
                plast = p;
                flast = f;
            }
            SumF = LF+ULF+HF+VLF;
            isSumF = true;
        }
        catch (Exception ex) {
            // On failure the plotted spectrum is emptied. Any band sums already added remain, and
            // isSumF stays false.
            ex.printStackTrace();
            spectrValues.clear();
        }
    }


    /**
     * Holds the last resampled rhythmogram; the method returns a separate array with the same
     * values.
     */
    private double[] splineRKG = null;

    /**
     * Fits a monotone cubic spline through (time s, RR ms) and samples it every 0.25 s from the
     * first beat's time. At least three points are needed, and a spline failure or null spline
     * yields null.
     */
    private double[] getSignalFromRKG() {
        if (rkgValues.size() <= 2) return null;
        List<Double> x = new ArrayList<Double>();
        for (int i = 0; i < rkgValues.size(); i++) x.add(rkgValues.get(i).getX());
                List<Double> y = new ArrayList<Double>();
        for (int i = 0; i < rkgValues.size(); i++) y.add(rkgValues.get(i).getY());
        SplineInterpolator splineInterpolator;
        try
        {
            splineInterpolator = SplineInterpolator.createMonotoneCubicSpline(x, y);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
        if (splineInterpolator == null) return null;
        double tmax = rkgValues.get(rkgValues.size()-1).getX();
        double tmin = rkgValues.get(0).getX();
        // The count is rounded up so the samples span the whole record. For example, a 60.3 s span
        // gives 241, then 242, because 241/4 = 60.25 is still short.
        int sz = (int)((tmax-tmin)*fRKGHz);
        while (sz*1.0/fRKGHz < (tmax-tmin)) {
            sz++;
        }
        if (sz < 2) return null;
        splineRKG = new double[sz];
        double[] res = new double[sz];
        for (int i = 0; i < sz; i++) {
            splineRKG[i] = splineInterpolator.interpolate(tmin + i*1.0/fRKGHz);
            res[i] = splineRKG[i];
        }
        return res;
    }


    // Данные ЭКГ
    private ArrayList<MeasDataPoint> points = new ArrayList<MeasDataPoint>();
    private long timeStart = NeyroxTools.getTimeNow();

    // Осн. процедуры
    public void initialize(long ecgDateTimeMs, ArrayList<MeasDataPoint> ecgRecord) {
        clear();
        points = ecgRecord;
        timeStart = ecgDateTimeMs;
        pointsFreq = 1000;
        if (ecgRecord.size() > 4) {
            double dx1 = ecgRecord.get(1).getX() - ecgRecord.get(0).getX();
            double dx2 = ecgRecord.get(2).getX() - ecgRecord.get(1).getX();
            double dx3 = ecgRecord.get(3).getX() - ecgRecord.get(2).getX();
            double dx4 = ecgRecord.get(4).getX() - ecgRecord.get(3).getX();
            dx1 = (dx1+dx2+dx3+dx4)/4.0;
            pointsFreq = (int)Math.round(1.0/dx1);
        }
    }

    /**
     * The order matters. calcFreqRR must create varFreq before either index pass uses it. The
     * index passes and calcRKG need the beats from analizeHSS, and calcSpectr resamples what
     * calcRKG produced.
     */
    public void doEcgRecordAnalize() {
        calcFreqRR();
        analizeHSS();
        calcBaevskii();
        calcBaevskiiList();
        calcRKG();
        calcSpectr();
    }


}
