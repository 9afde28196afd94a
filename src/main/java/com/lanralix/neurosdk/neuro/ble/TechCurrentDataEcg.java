/*
 * Passes incoming ECG samples to the state listener. With filtering off, samples are forwarded as
 * they arrive. With filtering on, samples are buffered and run through a two-pole low-pass filter
 * one block at a time, where a block is the filter's own size. Before reaching the listener,
 * values are scaled by 1000 and truncated to int. startFile must be called before each new
 * recording so the mode, the buffer and the filter state start fresh.
 */
package com.lanralix.neurosdk.neuro.ble;

import com.lanralix.neurosdk.measure.filters.FilterEcgInterface;
import com.lanralix.neurosdk.measure.filters.FilterEcgLpf2p;

import java.util.ArrayList;
import java.util.HashMap;

public class TechCurrentDataEcg {
    /**
     * True until the first full block has been filtered; startFile sets it back so the filter is
     * told that a new stream begins.
     */
    private boolean isFirstFilter = true;

    private FilterEcgInterface filterEcg;

    public boolean isEcgFilter = true;
    private ArrayList<Double> ecg_saved;

    public TechCurrentDataEcg()
    {
        filterEcg = new FilterEcgLpf2p();
        ecg_saved = new ArrayList<Double>();
    }

    private NeuroBLEAppStateListener stateListener = null;
    public void setStateListener(NeuroBLEAppStateListener stateListener) {
        this.stateListener = stateListener;
    }

    private void addToListener(double value[], int len)
    {
        if (stateListener != null)
        {
            ArrayList<Integer> list = new ArrayList<>();
            for (int i=0; i<len; i++)
            {
                // The cast truncates toward zero, so 1.2349 mV becomes 1234 and -0.0007 becomes 0.
                list.add((int)(value[i] * 1000));
            }

            HashMap<String, Object> map = new HashMap<String, Object>(1);
            map.put("data", list);

            stateListener.onLoadData(23, map);
        }
    }

    public void addEcgMv(double value[])
    {
        if (!isEcgFilter)
        {
            addToListener(value, value.length);
        } else
        {
            for (int i=0; i< value.length; i++)
            {
                ecg_saved.add(new Double(value[i]));
            }

            int N = filterEcg.getSize();
            double ECG[] = new double[N];

            // Drains only whole blocks and leaves any remainder for the next call; with N = 10 and
            // 25 buffered samples, two blocks are filtered and 5 samples stay.
            while(ecg_saved.size() >= N)
            {
                for (int i=0; i<N; i++)
                {
                    ECG[i] = ecg_saved.get(i).doubleValue();
                }

                double RESULT[] = filterEcg.update(isFirstFilter, ECG);

                // An empty filter result sends no listener call.
                if (RESULT.length > 0) {
                    addToListener(RESULT, RESULT.length);
                }

                // The block is removed only after filtering, so the samples at the head of the
                // buffer are always the next unfiltered ones.
                for (int i=0; i<N; i++)
                {
                    ecg_saved.remove(0);
                }

                isFirstFilter = false;
            }
        }
    }

    public void startFile(boolean withEcgFilter)
    {
        try {
            isEcgFilter = withEcgFilter;
            isFirstFilter = true;
            ecg_saved.clear();
            filterEcg.reset();
        } catch (Exception e)
        {}
    }
}
