/*
 * Second-order Butterworth low-pass applied sample by sample to ECG blocks, set for a 20 Hz cutoff
 * at 1000 Hz sampling. reset derives the biquad coefficients and clears the delay line. update
 * passes each sample through lpf2p_update, which advances the direct-form II state and a warm-up
 * counter; outputs before warm-up ends stay zero.
 */
package com.lanralix.neurosdk.measure.filters;

public class FilterEcgLpf2p implements FilterEcgInterface
{

    public static int N = 40; //размер массива для фильтруемых данных
    public static final double LPF2P_CUTOFF = 1;
    public static final double LPF2P_SAMPLE_FREQ = 5;

    private int lpf2p_count = 0;
    private double lpf2p_cutoff_freq;
    private double lpf2p_sample_freq;
    private double lpf2p_a1;
    private double lpf2p_a2;
    private double lpf2p_b0;
    private double lpf2p_b1;
    private double lpf2p_b2;
    private double lpf2p_delay_element_1;
    private double lpf2p_delay_element_2;
    private double lpf2p_output;

    private boolean isInitialized; // true если инициализация завершена

    private int COUNT_FOR_INIT_LPF2P = 20; // число отсчетов фильтра, необходимое для инициализации

    public FilterEcgLpf2p()
    {
        lpf2p_sample_freq = 1000;   // Fdiscr = 1.0 / t_discr;
        lpf2p_cutoff_freq = 20;     // Fdiscr / 50

        this.reset();
    }

    /**
     * Получение внутреннего размера массива для фильтрованных отсчетов.
     * @return размер массива
     */
    public int getSize() {
        return N;
    }

    /**
     * Without firstData, the delay line continues from the previous block; ECG needs at least N
     * values. On the first block after reset, RESULT[0..19] stay zero, because isInitialized turns
     * true only on the 21st sample.
     */
    public double[] update(boolean firstData, double[] ECG)
    {
        if (firstData) {this.reset();}
        double[] RESULT = new double[N];
        for (int i = 0; i < N; i++)
        {
            this.lpf2p_update(ECG[i]);

            if (isInitialized)
            {
                RESULT[i] = lpf2p_output;
            }
        }

        return RESULT;
    }

    public void reset()
    {
        isInitialized = false;
        lpf2p_count = 0;
        // fr = 1000 / 20 = 50 and ohm = tan(pi/50) ≈ 0.063 (bilinear prewarping). The DC gain is
        // exactly 1, since b0+b1+b2 and 1+a1+a2 both equal 4·ohm²/c.
        double fr = lpf2p_sample_freq / lpf2p_cutoff_freq;
        double ohm = Math.tan(Math.PI / fr);
        double c = 1.0f + 2.0f * Math.cos(Math.PI / 4.0f) * ohm + ohm * ohm;
        lpf2p_b0 = ohm * ohm / c;
        lpf2p_b1 = 2.0f * lpf2p_b0;
        lpf2p_b2 = lpf2p_b0;
        lpf2p_a1 = 2.0f * (ohm * ohm - 1.0f) / c;
        lpf2p_a2 = (1.0f - 2.0f * Math.cos(Math.PI / 4.0f) * ohm + ohm * ohm) / c;
        lpf2p_delay_element_1 = lpf2p_delay_element_2 = 0.0f;
    }
    
    void lpf2p_update(double input)
    {
        // Direct form II: the new delay element subtracts the feedback, then the output weights it
        // and the two older elements.
        double delay_element_0 = input - lpf2p_delay_element_1 * lpf2p_a1 - lpf2p_delay_element_2 * lpf2p_a2;
        double output = delay_element_0 * lpf2p_b0 + lpf2p_delay_element_1 * lpf2p_b1 + lpf2p_delay_element_2 * lpf2p_b2;
        lpf2p_delay_element_2 = lpf2p_delay_element_1;
        lpf2p_delay_element_1 = delay_element_0;

        // The count stops at 20, so the flag is set on the 21st call.
        if (lpf2p_count >= COUNT_FOR_INIT_LPF2P) {
            isInitialized = true;
        } else {
            lpf2p_count++;
        }

        lpf2p_output = output;
    }

}
