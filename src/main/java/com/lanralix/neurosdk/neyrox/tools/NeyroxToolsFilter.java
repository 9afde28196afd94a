/*
 * Cleans one integer sample at a time through a fixed chain built in the constructor: division by
 * a clamped gain, a recursive high-pass stage, a recursive low-pass stage, a scalar Kalman
 * smoother and a sliding-window line fit. ChebFilter computes recursive coefficients from pole
 * count, cutoff and ripple, and keeps its own input and output history, so each instance must see
 * samples in order and serves only one signal. dChebFilter chains up to two such stages and skips
 * any that is null. update runs every stage on each call but returns 0 for the first sample_freq
 * calls.
 */
package com.lanralix.neurosdk.neyrox.tools;

public class NeyroxToolsFilter {
    /**
     * a and b hold the final coefficients, a0..b2 carry one stage from calc_two_pole_stage to
     * create_che_filter, and X and Y keep NP+1 past inputs and outputs, so NP must stay below 20.
     */
    class ChebFilter{
        public double[] a = new double[22];
        public double[] b = new double[22];

        public double a0, a1, a2, b0, b1, b2;

        public double[] X = new double[20];
        public double[] Y = new double[20];
        public int NP;

        ChebFilter(){}

        /**
         * Computes one biquad for pole pair P of NP; FC is the cutoff as a fraction of the sample
         * rate, LH is 0 for low-pass or 1 for high-pass, and PR is passband ripple in percent,
         * with 0 leaving the poles on the circle for a maximally flat response.
         */
        public void calc_two_pole_stage(int P, double FC, int NP, int LH, double PR) {


            // Pole in the left half-plane at angle π/(2NP) + (P-1)π/NP; for NP=3, P=1 the angle is
            // π/6, giving RP ≈ -0.866 and IP = 0.5.
            double RP = -Math.cos(M_PI / (NP * 2) + ((P - 1) * M_PI) / (NP));
            double IP =  Math.sin(M_PI / (NP * 2) + ((P - 1) * M_PI) / (NP));

            double ES, VX, KX, T, W, M, D, K;
            double X0, X1, X2, Y1, Y2;

            // # #  Warp from a circle to an ellipse

            if (PR!=0) {
                // Ripple factor: PR=1 gives sqrt((100/99)^2 - 1) ≈ 0.142.
                ES = Math.sqrt (Math.pow(100/(100-PR), 2) - 1);
                // VX is asinh(1/ES)/NP, written with a logarithm; scaling RP by sinh(VX)/KX and IP
                // by cosh(VX)/KX moves the pole onto an ellipse.
                VX = (1 / (double)NP) * Math.log (1/ES + Math.sqrt(1/Math.pow(ES, 2) + 1));
                // acosh(1/ES)/NP, turned into its cosh on the next line; acosh needs 1/ES ≥ 1, so
                // PR above about 29.3 yields NaN.
                KX = (1 / (double)NP) * Math.log (1/ES + Math.sqrt(1/Math.pow(ES, 2) - 1));
                KX = (Math.exp(KX) + Math.exp(-KX)) / 2;
                RP = RP * ((Math.exp(VX) - Math.exp(-VX) ) / 2) / KX;
                IP = IP * ((Math.exp(VX) + Math.exp(-VX) ) / 2) / KX;
            }

            // #  s-domain to z-domain conversion

            T = 2 * Math.tan(0.5);
            W = 2 * M_PI * FC;
            M = Math.pow(RP, 2) + Math.pow(IP, 2);
            // Bilinear transform with T = 2·tan(0.5) turns the pole into a z-domain biquad with
            // cutoff at 0.5 radians per sample; X0..X2 are its numerator, Y1 and Y2 its feedback
            // terms, D their shared denominator.
            D = 4 - 4 * RP * T + M * Math.pow(T, 2);
            X0 = Math.pow(T, 2)/D;
            X1 = 2 * Math.pow(T, 2)/D;
            X2 = Math.pow(T, 2)/D;
            Y1 = (8 - 2 * M * Math.pow(T, 2))/D;
            Y2 = (-4 - 4 * RP * T - M * Math.pow(T, 2))/D;

            // #  LH = 0 =  LOWPASS;  LH = 1 =  HIGHPASS
            // #  scale factors

            K = 0;
            // K shifts the 0.5-radian prototype to the target angle W; it stays 0 for any LH other
            // than 0 or 1.
            if (LH==1) {
                K = - Math.cos(W / 2 + 0.50) / Math.cos(W / 2 - 0.50);
            }
            if (LH==0) {
                // Low-pass to low-pass shift: when W = 1, matching the prototype, K is 0 and the
                // coefficients pass through unchanged.
                K = Math.sin(0.50 - W / 2) / Math.sin(0.50 + W / 2);
            }

            // Substitutes the all-pass mapping into the prototype and renormalises by the new
            // denominator.
            D = 1 + Y1 * K - Y2 * Math.pow(K, 2);
            a0 = (X0 - X1 * K + X2 * Math.pow(K, 2))/D;
            a1 = (-2 * X0 * K + X1 + X1 * Math.pow(K, 2) - 2 * X2 * K)/D;
            a2 = (X0 * Math.pow(K, 2) - X1 * K + X2)/D;
            b1 = (2 * K + Y1 + Y1 * Math.pow(K, 2) - 2 * Y2 * K)/D;
            b2 = (-Math.pow(K, 2) - Y1 * K + Y2)/D;
            if (LH==1) {
                // Negating the odd terms mirrors the response for the high-pass case.
                a1 = -a1;
                b1 = -b1;
            }
        }

        /**
         * Multiplies NP/2 biquads together as polynomials; NP/2 is integer division, so NP=3
         * cascades one stage, the same as NP=2.
         */
        public void create_che_filter(int NP, double PR, int LH, double FC) {
            double[] aa = new double[22];
            double[] bb = new double[22];
            double[] ta = new double[22];
            double[] tb = new double[22];

            for(int i = 0; i < 22; i++) {
                aa[i] = 0;
                bb[i] = 0;
            }

            // Both products start as 1, stored at index 2 so the convolution can read i-1 and i-2
            // without going below zero.
            aa[2] = 1;
            bb[2] = 1;

            for(int i = 0; i < 22; i++) {
                a[i] = aa[i];
                b[i] = bb[i];
            }

            this.NP=NP;
            for(int p = 1; p <= NP/2; p++) {

                calc_two_pole_stage(p, FC, NP, LH, PR);

                for(int i = 0; i < 22; i++)
                {
                    // Copies the running product so the convolution reads old terms while writing
                    // new ones.
                    ta[i] = aa[i];
                    tb[i] = bb[i];
                }
                for(int i = 2; i < 22; i++)
                {
                    aa[i] = a0 * ta[i] + a1 * ta[i - 1] + a2 * ta[i - 2];
                    // The denominator is convolved with 1, -b1, -b2.
                    bb[i] = tb[i] - b1 * tb[i - 1] - b2 * tb[i - 2];
                }
            }

            // Clears the denominator's leading 1 so b[0] becomes 0, then shifts both arrays down
            // by two and negates b, since applyfilter adds the b terms.
            bb[2]=0;
            for(int i = 0; i < 20; i++) {
                aa[i]=aa[i+2];
                bb[i]=-bb[i+2];
            }

            double sa=0;
            double sb=0;
            for(int i = 0; i < 20; i++)
            {
                // Low-pass gain is taken at zero frequency, the plain coefficient sums; high-pass
                // gain at half the sample rate, where alternating signs evaluate z = -1.
                if (LH==0)
                {
                    sa = sa+aa[i];
                    sb = sb+bb[i];
                }
                if (LH==1)
                {
                    sa = sa+aa[i]*Math.pow(-1,i);
                    sb = sb+bb[i]*Math.pow(-1,i);
                }
            }

            // Response of the recursive filter is sa/(1 - sb); for example sa = 0.2 and sb = 0.8
            // give gain 1, and dividing the a terms by the gain sets the passband gain to 1.
            double gain = sa/(1-sb);

            for(int i = 0; i < 20; i++)
            {
                aa[i] = aa[i] / gain;
            }

            for(int i = 0; i < 20; i++)
            {
                a[i] = aa[i];
                b[i] = bb[i];
            }

            for(int i = 0; i < 20; i++)
            {
                // Clears the history so a rebuilt filter starts from rest.
                X[i] = 0;
                Y[i] = 0;
            }
        }

        public void create_che_low_pass_filter(int NP, double FC, double PR) {
            create_che_filter(NP, PR, 0, FC);
        }

        public void create_che_high_pass_filter(int NP, double FC, double PR) {
            create_che_filter(NP, PR, 1, FC);
        }

        /**
         * Sums a[i]·x[n-i] and b[i]·y[n-i] for i up to NP; b[0] is 0, so the previous output still
         * sitting in Y[0] adds nothing.
         */
        public double applyfilter(double X0) {

            double Y = 0;
            X[0] = X0;

            for(int i = 0; i <= NP; i++)
            {
                Y += a[i] * X[i] + b[i] * this.Y[i];
            }

            this.Y[0] = Y;

            // Shifts from the top down so each value moves one slot before it can be overwritten.
            for(int i = NP; i > 0; i--) {
                this.Y[i] = this.Y[i - 1];
                this.X[i] = this.X[i - 1];
            }

            return Y;
        }
    }

    /**
     * Runs a low-pass then a high-pass ChebFilter, skipping whichever is null; both must be
     * assigned before a create call, and the single-band calls null the one they do not build.
     */
    class dChebFilter{
        // type: 0 - lowpass; 1 - highpass; 2 - bandpass

        public int type = 0;
        public ChebFilter lp_filter = null;
        public ChebFilter hp_filter = null;

        dChebFilter(){
        }

        public void create_bw_low_pass_filter(int NP, double FC) {
            type = 0;
            lp_filter.create_che_filter(NP, 0, 0, FC);
            hp_filter = null;
        }

        public void create_bw_high_pass_filter(int NP, double FC) {
            type = 1;
            lp_filter = null;
            hp_filter.create_che_filter(NP, 0, 1, FC);
        }

        public void create_bw_bp_pass_filter(int NP, double FC, double winwidth) {
            type = 2;
            // Widens the low-pass cutoff and narrows the high-pass cutoff by winwidth as a
            // fraction of FC: FC=0.1 and winwidth=0.2 give 0.12 and 0.08.
            lp_filter.create_che_filter(NP, 0, 0, FC * (1 + Math.abs(winwidth)));
            hp_filter.create_che_filter(NP, 0, 1, FC * (1 - Math.abs(winwidth)));
        }

        public double applydfilter(double X0) {

            double output = X0;
            if (lp_filter!=null) {
                output = lp_filter.applyfilter(output);
            }
            if (hp_filter!=null) {
                output = hp_filter.applyfilter(output);
            }

            return output;
        }
    }

    public static final double M_PI = 3.1415926535897931;

    /**
     * Bounds for the LinearFilter window length.
     */
    public static final int LINEAR_MAX_POINTS = 16;
    public static final int LINEAR_MIN_POINTS = 3;


    /**
     * Fits a least-squares line to the last cnt samples; sumX and sumXX depend only on positions
     * 0..cnt-1, so they are fixed once the buffer is full and only sumY and sumXY change.
     */
    class LinearFilter{

        int[] buffer_y = new int[LINEAR_MAX_POINTS]; /*!< Buffer for input data */
        int buffer_index; /*!< Current index of the buffer */
        int buffer_size; /*!< Filter buffer size */
        int cnt; /*!< Points count */

        /*!
              Filter buffer sums
            */
        long sumX; /*!< X sum */
        long sumY; /*!< Y sum */
        long sumXX; /*!< XX sum */
        long sumXY; /*!< XY sum */

        /*! Linear filter initialization func */
        public void linear_filter_init (int cnt)
        {
            // Clamps the window to 3..16 points; the constructor's sample_freq·0.035 gives 8 at
            // 250 Hz.
            this.cnt = (cnt > LINEAR_MAX_POINTS) ? LINEAR_MAX_POINTS : Math.max(cnt, LINEAR_MIN_POINTS);
            buffer_index = -1;
            buffer_size = 0;
            sumX = 0; sumY = 0; sumXX = 0; sumXY = 0;
        }

        public int linear_filter_update (int value)
        {
            if (buffer_size < cnt) // first fill the buffer
            {
                buffer_size++; //=> up to cnt ...
                buffer_index++; //=> from 0 to cnt-1 ...
                buffer_y[buffer_index] = value;
                sumY += value; // acc all
                sumX += buffer_index; // acc indices
                sumXX += buffer_index * buffer_index;

                // Samples pass through unchanged until the window is full.
                return value;
            }
            else //=> if Buffer is full
            {
                // buffer_index now points at the oldest value, which the new one replaces.
                buffer_index = (buffer_index + 1) % buffer_size; // wraps around at buffer_size
                sumY -= buffer_y[buffer_index]; // first remove the old value from acc
                sumY += value; // than add the new one
                buffer_y[buffer_index] = value; // rewrite the new value


                sumXY = 0;
                int index = (buffer_index + 1) % buffer_size; // start from the oldest value

                for (int i = 0; i < buffer_size; i++)
                {
                    sumXY += (buffer_y[index] * i);
                    index = (index + 1) % buffer_size;
                }

                // For n points den is n·Σi² - (Σi)², which is 6 for n=3 and grows with n, so the
                // guard below only catches degenerate windows.
                float num = (buffer_size * sumXY - sumX * sumY);
                float den = (buffer_size * sumXX - sumX * sumX);

                if (Math.abs(den) < 1) {
                    return value;
                }

                float a = num / den;
                float b = (sumY - a * sumX) / buffer_size;

                float sum = 0;
                for (int i = 0; i < buffer_size; i++) {
                    sum += a * i + b;
                }

                // Averaging a·i + b over i = 0..n-1 gives a·sumX/n + b, which equals sumY/n, so
                // the result is the window mean up to float rounding, truncated to int.
                return (int)(sum/buffer_size);
            }

        }
    }

    /**
     * Scalar Kalman filter with unit transition and measurement factors, so it acts as an
     * exponential smoother whose weight K adapts from P.
     */
    class KalmanFilter
    {
        double F; //factor of real value to previous real value
        double H; //factor of measured value to real value

        double Q; //process noise
        double R; //measurement noise

        double I; //identity
        double x; //value
        double P; //estimation error

        void kalman_filter_create(float q, float r)
        {
            Q = q;
            R = r;

            F = 1;
            I = 1;
            H = 1;

            R = r;
            x = 0;
            // A large starting P makes the first updates follow the measurement closely.
            P = 100;
        }

        double kalman_filter_update(double z)
        {
            x = F * x;

            //predict
            P = F * P * F + Q;

            //measure
            double H_T = H;
            double S = H * P * H_T + R;
            // K = P/(P+R); with Q=10 and R=300 the first call gives P=110 and K≈0.27, and the
            // predicted P settles at 60, so K settles at 1/6.
            double K = (P * H_T) * 1 / S;

            //update
            double y = z - x;
            x = x + K * y;

            double KH = (K * H);
            P = (I - KH) * P;

            return x;
        }
    }

    /**
     * Each ChebFilter keeps its own history, so every stage needs its own instance.
     */
    dChebFilter cheb_filter = new dChebFilter();
    ChebFilter cheb_lp_filter = new ChebFilter();
    ChebFilter cheb_hp_filter = new ChebFilter();
    ChebFilter cheb_filter_lp = new ChebFilter();

    LinearFilter filterLinear = new LinearFilter();
    KalmanFilter filterKalman = new KalmanFilter();

    private int kGain = 1;

    private int counter = 0;
    private int counterLimit = 0;

    /**
     * Stages must be attached to cheb_filter before create_bw_high_pass_filter, which builds into
     * hp_filter and then nulls lp_filter, so cheb_filter runs as high-pass only.
     */
    public NeyroxToolsFilter(double sample_freq, int gain) {
        this.cheb_filter.hp_filter = cheb_hp_filter;
        this.cheb_filter.lp_filter = cheb_lp_filter;
        // The cutoffs, 0.5 Hz and 40 Hz, are given as fractions of the sample rate.
        this.cheb_filter.create_bw_high_pass_filter(3, 0.5 / sample_freq);
        this.cheb_filter_lp.create_che_low_pass_filter(3, 40 / sample_freq, 1);
        this.filterKalman.kalman_filter_create(10, 300);
        this.filterLinear.linear_filter_init((int)(sample_freq * 0.035));
        // Gain divisor clamped to 1..12.
        this.kGain = (gain < 1) ? 1 : Math.min(gain, 12);
        this.counterLimit = (int)sample_freq;
    }

    public int update(int value) {
        // The Kalman output is truncated toward zero by the int cast before the line fit.
        double res = this.cheb_filter.applydfilter(((double)value) / this.kGain);
        res = this.cheb_filter_lp.applyfilter(res);
        res = this.filterKalman.kalman_filter_update(res);
        int ecg = this.filterLinear.linear_filter_update((int)res);

        // Stages still run during warm-up so their histories settle before output is reported;
        // counter stops growing at counterLimit.
        if (this.counter < this.counterLimit) {
            this.counter += 1;
            return 0;
        }

        return ecg;
    }

}
