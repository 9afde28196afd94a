/*
 * Turns raw ECG byte streams into filtered samples and feeds each sample to online R-R and HRV
 * detection. Detection results go to a listener. A singleton holds the sample format (byte width
 * and counts-to-mV factor), a noise filter and the listener. init(freq) restarts HSSSearchOnline
 * and rebuilds the filter for that sampling rate; the constructor does this at 250.
 * ecgRealWaveFiltering decodes samples according to the current format. It returns filtered values
 * and passes the unfiltered values, scaled to mV, to the detector.
 */
package com.lanralix.neurosdk.neyrox.tools;

import com.lanralix.neurosdk.measure.HSSValue;
import com.lanralix.neurosdk.measure.baevskii.HSSSearchOnline;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class NeyroxTools
{
    public final static int FORMAT_ECG_CHINA_3BYTES = 0;
    public final static int FORMAT_ECG_ADS_3BYTES = 1;
    /**
     * These values select the decoding branch in ecgRealWaveFiltering; setEcgFormat sets the
     * matching scale and width together.
     */
    public final static int FORMAT_ECG_ADS_2BYTES = 2;

    // 测量结果的类型
    public final static int TYPE_RR = 3;
    public final static int TYPE_HRV = 4;

    private static NeyroxTools instance;
    private NeyroxToolsListener listener = null;
    /**
     * The initial values match FORMAT_ECG_CHINA_3BYTES: 3 bytes per sample at 0.00025 mV per
     * count.
     */
    public double ecgDataTomV = 0.00025;
    public  int formatEcg = 0;
    public  int sizeEcg = 3;
    private NeyroxToolsFilter toolsFilter = new NeyroxToolsFilter(250, 1);
    
    /**
     * A format value outside the three constants leaves the format, the scale and the sample width
     * all unchanged.
     */
    public void setEcgFormat(int format) {
        if (format == FORMAT_ECG_CHINA_3BYTES) {
            this.formatEcg = format;
            ecgDataTomV = 0.00025;
            sizeEcg = 3;
        } else if (format == FORMAT_ECG_ADS_3BYTES) {
            this.formatEcg = format;
            ecgDataTomV = 0.0002884865151;
            sizeEcg = 3;
        } else if (format == FORMAT_ECG_ADS_2BYTES) {
            this.formatEcg = format;
            ecgDataTomV = 0.0002884865151;
            sizeEcg = 2;
        }
    }
    
    public int getFormatEcg() {
        return formatEcg;
    }

    public double getEcgDataTomV() {
        return ecgDataTomV;
    }
    
    /**
     * For example, 0.00025 mV per count gives 0.25 µV per count.
     */
    public double getEcgDataTouV() {
        return ecgDataTomV * 1000;
    }

    private NeyroxTools()
    {
        init(250);
    }

    public static NeyroxTools getInstance()
    {
        if (instance == null)
            instance = new NeyroxTools();
        return instance;
    }
    
    /**
     * The local date and time fields are rendered as text and then parsed in a GMT+0 zone. The
     * result is the epoch millis whose UTC reading equals the local wall-clock time. For example,
     * at 12:00 local time in UTC+3, it returns the millis for 12:00 UTC, three hours later than
     * the real instant. If parsing fails, it returns the true current time.
     */
    public static long getTimeNow()
    {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        int year = c.get(Calendar.YEAR);
        int mon = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        int sec = c.get(Calendar.SECOND);

        String tag = String.format("%04d.%02d.%02d %02d.%02d.%02d", year, mon, day, hour, min, sec);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH.mm.ss", Locale.getDefault());

        // Local wall-clock time is reinterpreted as UTC (GMT+0)
        sdf.setTimeZone(TimeZone.getTimeZone("Africa/Abidjan"));
        Date date;
        try {
            date = sdf.parse(tag);
        } catch(Exception ex) {
            ex.printStackTrace();
            date = new Date();
        }

        return date.getTime();
    }

    public void setListener(NeyroxToolsListener listener)
    {
        this.listener = listener;
    }

    /**
     * Restarts the detector and replaces the filter, so any detection and filter state from
     * earlier samples is dropped. Call it again whenever the sampling rate changes.
     */
    public void init(int freqEcg)
    {
        NeyroxParseDataUtil.init();
        HSSSearchOnline.start(freqEcg);
        this.toolsFilter = new NeyroxToolsFilter(freqEcg, 1);
    }

    public List<Integer> ecgRealWaveFiltering(byte[] ecgBytes)
    {
        List<Integer> filtered = new ArrayList<>();
        int i = 0;

        // Only whole samples are decoded; trailing bytes are ignored. For example, 7 bytes at 3
        // bytes per sample give 2 samples, and the last byte is dropped.
        while (i + sizeEcg - 1 < ecgBytes.length) {
            int sample;
            if (formatEcg == FORMAT_ECG_CHINA_3BYTES) {
                sample = NeyroxParseDataUtil.parseDataChina(
                        ecgBytes[i] & 0xFF,
                        ecgBytes[i + 1] & 0xFF,
                        ecgBytes[i + 2] & 0xFF
                );
            } else if (formatEcg == FORMAT_ECG_ADS_3BYTES) {
                sample = NeyroxParseDataUtil.parseDataAds(
                        ecgBytes[i] & 0xFF,
                        ecgBytes[i + 1] & 0xFF,
                        ecgBytes[i + 2] & 0xFF
                );
            } else {
                sample = NeyroxParseDataUtil.parseDataAds(
                        ecgBytes[i] & 0xFF,
                        ecgBytes[i + 1] & 0xFF
                );
            }

            // 噪声过滤
            filtered.add(toolsFilter.update(sample));
            i += sizeEcg;

            // The detector gets the unfiltered sample converted to mV; for example, 4000 counts ×
            // 0.00025 = 1.0 mV. Detection advances even when no listener is set.
            HSSValue hss = HSSSearchOnline.update(sample * ecgDataTomV);
            if (hss != null && listener != null) {
                listener.onGotData(TYPE_RR, (float) hss.valueRRms, hss.time_ms);
                // An R-R interval is reported for each detection, but HRV is reported only when it
                // is positive. Both use the detection's time stamp.
                if (hss.hrv > 0)
                    listener.onGotData(TYPE_HRV, hss.hrv, hss.time_ms);
            }
        }

        return filtered;
    }
}
