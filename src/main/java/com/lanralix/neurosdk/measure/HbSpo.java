package com.lanralix.neurosdk.measure;

import android.util.Log;

public class HbSpo {
	static final boolean CHECK_CORR = false;

	static final int ST = 2;
	static final int FS = 25;
	/**
	 * Replaced by rf_init on the first analysis call, before any regression uses it.
	 */
	static float sum_X2 = 83325f;
	static final int MAX_HR = 190;
	static final int MIN_HR = 35;
	static final int TYPICAL_HR = 60;
	static final float min_autocorrelation_ratio = 0.5f;
	static final float min_pearson_correlation = 0.6f;
	static final float low_pass_alpha = 0.2f;
	static final int peak_shift_limit = 3;
	static final float min_max_ratio_down = 0.5f;
	static final float min_max_ratio_up = 1.5f;
	static final float min_max_delta = 3f;

	static final int BUFFER_SIZE = 50;
	static final int FS60 = FS * 60;
	static final int LOWEST_PERIOD = (FS60 / MAX_HR);
	static final int HIGHEST_PERIOD = (FS60 / MIN_HR);
	static final int INIT_INTERVAL = (FS60 / TYPICAL_HR);

	static final float mean_X = ((BUFFER_SIZE - 1) / 2f);
	static int n_last_peak_interval = INIT_INTERVAL;
	static boolean rf_first = true;

	void rf_init() {
		/* Sum:[x - mean(x)]^2, over all x.
		The quantity arises frequently so it is convenient to calculate it just once at start-up */
		sum_X2 = 0f;
		{
			float x = 0;
			// Half-integer offsets 0.5..24.5 mirror the centred positions -24.5..24.5, so doubling
			// gives the full sum of squares: 2 * 5206.25 = 10412.5 for 50 samples.
			for (x = 0.5f; x < BUFFER_SIZE / 2; x++) {
				sum_X2 += x * x;
			}
		}
		sum_X2 *= 2;

		pch_spo2_valid = false;
		pch_hr_valid = false;
	}

	static float an_x[] = new float[100]; // ir
	static float an_y[] = new float[100]; // red

	private float pn_spo2 = 0f;
	private int pn_heart_rate = 0;
	private boolean pch_spo2_valid = false; // indicator to show if the SPO2
											// calculation is valid
	private boolean pch_hr_valid = false; // indicator to show if the heart rate
											// calculation is valid

	public float spo2_ratio = 0;
	public float ratio = 0;
	public float correl = 0;

	/**
	 * Static, so every HbSpo instance shares and shifts the same sample window.
	 */
	private static int[] pun_ir_buffer = new int[BUFFER_SIZE]; // infrared LED
																// sensor data
	private static int[] pun_red_buffer = new int[BUFFER_SIZE]; // red LED
																// sensor data

	public void clear() {
		for (int i = 0; i < pun_ir_buffer.length; i++) {
			pun_ir_buffer[i] = 0;
			pun_red_buffer[i] = 0;
		}
	}

	public void addPoints(int[] ir, int[] red) {
		int len = Math.min(ir.length, red.length);
		// a batch longer than the window keeps only its newest BUFFER_SIZE samples
		int skip = Math.max(0, len - pun_ir_buffer.length);
		len -= skip;

		// dump old values
		for (int i = 0; i < pun_ir_buffer.length - len; i++) {
			pun_ir_buffer[i] = pun_ir_buffer[i + len];
			pun_red_buffer[i] = pun_red_buffer[i + len];
		}

		// add new values
		for (int i = 0; i < len; i++) {
			pun_ir_buffer[pun_ir_buffer.length - len + i] = ir[skip + i];
			pun_red_buffer[pun_ir_buffer.length - len + i] = red[skip + i];
		}

		this.rf2_heart_rate_and_oxygen_saturation(pun_ir_buffer, pun_red_buffer);

		if (pch_hr_valid) {
			Log.d("HB_SPO", "hb = " + pn_heart_rate);
		} else {
			Log.d("HB_SPO", "hb = -");
		}
		if (pch_spo2_valid) {
			Log.d("HB_SPO", "spo = " + pn_spo2);
		} else {
			Log.d("HB_SPO", "spo = -");
		}

		this.commit_hr_result();
		this.commit_spo_result();
	}

	void commit_hr_result() {
		if (!pch_hr_valid) {
			// An invalid result is stored as 0 rather than the -999 left by the analysis, so
			// getHeartRate returns 0 and isHrValid false.
			hr_valid = 0;
		} else {
			hr_valid = pn_heart_rate;
		}
	}

	public boolean isHrValid() {
		return hr_valid != 0;
	}

	void commit_spo_result() {
		if (!pch_spo2_valid) {
			spo_valid = 0f;
		} else {
			spo_valid = pn_spo2;
		}
	}

	public boolean isSpo2Valid() {
		// A stored SpO2 of 1 or less counts as invalid; invalid results are stored as 0.
		return spo_valid > 1;
	}
	private int hr_valid = 0;
	private float spo_valid = 0f;

	public int getHeartRate() {
		return hr_valid;
	}

	public  float getSpo2() {
		return spo_valid;
	}

	public boolean isBPMValid()
	{
		return false;
	}

	static final int PEAK_CNT = 7;

	/*************************************************************************************
	 * Brief   : Computes HeartRate and SpO2 from the ir and red buffers
	 *************************************************************************************/

	void rf2_heart_rate_and_oxygen_saturation(int pun_ir_buffer[], int pun_red_buffer[]) {
		// rf_first is static, so this runs once for all instances.
		if (rf_first) {
			rf_init();
			rf_first = false;
		}
		// Results are reset on every call, so any early return leaves both marked invalid.
		pn_heart_rate = -999;
		pch_hr_valid = false;
		pn_spo2 = -999;
		pch_spo2_valid = false;
		{
			// calculates DC mean and subtract DC from ir and red
			float f_ir_mean = 0f, f_red_mean = 0f;

			int k;
			for (k = 0; k < BUFFER_SIZE; k++) {
				f_ir_mean += (pun_ir_buffer[k]);
				f_red_mean += (pun_red_buffer[k]);
			}
			f_ir_mean = f_ir_mean / BUFFER_SIZE;
			f_red_mean = f_red_mean / BUFFER_SIZE;
			for (k = 0; k < BUFFER_SIZE; k++) {
				an_x[k] = (pun_ir_buffer[k] - f_ir_mean);
				an_y[k] = (pun_red_buffer[k] - f_red_mean);
			}

			// remove linear trend from ir and red
			float beta_ir = rf_linear_regression_beta(an_x, mean_X, sum_X2);

			float beta_red = rf_linear_regression_beta(an_y, mean_X, sum_X2);

			// The centred positions sum to zero, so removing the trend keeps the mean, already
			// subtracted above, at zero.
			float x = -mean_X;

			for (k = 0; k < BUFFER_SIZE; k++) {
				an_x[k] = an_x[k] - beta_ir * x;
				an_y[k] = an_y[k] - beta_red * x;
				x++;
			}
			// calculate threshold-prep data
			float f_y_ac = rf_rms(an_y);
			// rf_rms leaves the mean square in f_sumsq as a side effect, so it must be read right
			// after each call, before the next rf_rms call overwrites it.
			float f_red_sumsq = this.f_sumsq;

			float f_x_ac = rf_rms(an_x);
			float f_ir_sumsq = this.f_sumsq;

			float threshold_prep_data = (float) Math.sqrt(f_red_sumsq * f_ir_sumsq);

			Log.d("HbSpo", "f_x_ac = " + f_x_ac + " f_ir_mean = " + f_ir_mean + " f_ir_sumsq = " + f_ir_sumsq);
			Log.d("HbSpo", "f_y_ac = " + f_y_ac + " f_red_mean = " + f_red_mean + " f_red_sumsq = " + f_red_sumsq);
			// this is total check - some of checked values does not need
			if (threshold_prep_data < 1e-18 || // division by 0
					f_y_ac < 3f || // too small ac values
					f_y_ac > 4000 || f_x_ac < 10f || // too small ac values
					f_x_ac > 4000 || f_y_ac > 4000 || f_ir_sumsq > 200000.0 || // too big values
					f_red_sumsq > 200000.0) { // too big values
				return;
			}
			// normalized correlation between ir and red
			correl = rf_Pcorrelation(an_x, an_y) / threshold_prep_data;
			Log.d("HbSpo", "correl = " + correl);

			// low pass filter - low_pass_alpha is the weight of the new sample
			for (int i = 1; i < BUFFER_SIZE; i++) {
				an_x[i] = low_pass_alpha * an_x[i] + (1 - low_pass_alpha) * an_x[i - 1];
				an_y[i] = low_pass_alpha * an_y[i] + (1 - low_pass_alpha) * an_y[i - 1];

			}

			float n_peak_interval_ir = peak_detector(an_x);
			if (n_peak_interval_ir < 1)
				return;

			// The interval is in samples at 25 per second, e.g. 20 samples gives 1500 / 20 = 75
			// beats per minute; integer division truncates.
			int heart_rate_ir = (int) (FS60 / n_peak_interval_ir);

			Log.d("HbSpo", "heart_rate_ir = " + heart_rate_ir);
			// With the limits 35..190, only intervals of 8 to 42 samples pass; 7 gives 214 and 43
			// gives 34.
			if (heart_rate_ir > MAX_HR) {
				return;
			}
			if (heart_rate_ir < MIN_HR) {
				return;
			}

			// Heart rate is set before the correlation test, so it can be valid while SpO2 is not.
			pn_heart_rate = heart_rate_ir;
			pch_hr_valid = true;
			if (correl < min_pearson_correlation) {
				return;
			}

			// ratio of red and ir AC/DC ratios
			float xy_ratio = f_y_ac * f_ir_mean / (f_x_ac * f_red_mean);
			Log.d("HbSpo", "xy_ratio = " + xy_ratio);

			spo2_ratio = xy_ratio;
			if (xy_ratio > 0.02 && xy_ratio < 1.84) {
				// E.g. a ratio of 0.5 gives (-22.53 + 30.354) * 0.5 + 94.845 = 98.757, and about
				// 97.77 after the 0.99 scaling below.
				float pn_spo2_calc = (-45.060f * xy_ratio + 30.354f) * xy_ratio + 94.845f;
				// reduce spo2
				pn_spo2_calc *= 0.99f;
				pn_spo2 = pn_spo2_calc;
				pch_spo2_valid = true;
			}
		}
	}

	/**
	 * Linear regression function: Creates x vector of regularly increasing
	 * values with specified increment starting from -xmean, then takes dot
	 * product of first argument and x vector, then divides it by sum_x2 value
	 * to give beta.
	 */
	float rf_linear_regression_beta(float[] pn_x, float xmean, float sum_x2) {
		float x = 0, beta = 0;
		int pn_ptr = 0;
		// Steps from -xmean to +xmean in unit steps, so with xmean 24.5 it reads exactly 50
		// samples, indexes 0..49; pn_x needs at least that many.
		for (x = -xmean; x <= xmean; x++) {
			beta = beta + x * (pn_x[pn_ptr]);
			pn_ptr++;
		}
		return beta / sum_x2;
	}

	/**
	 * Autocorrelation function, without normalization.
	 */
	float rf_autocorrelation(float[] pn_x, int n_lag) {
		float sum = 0;
		int n_temp = BUFFER_SIZE - n_lag;
		if (n_temp <= 0) {
			return sum;
		}

		for (int i = 0; i < n_temp; i++) {
			sum += pn_x[i] * pn_x[i + n_lag];
		}

		sum /= n_temp;
		return (sum);
	}

	class t_peak_min_max {
		public float down_value = 0f;
		public float up_value = 0f;
		public int down_wave = 0;
		public int down_k = 0;
		public int up_wave = 0;
		public int up_k = 0;
	}

	/**
	 * Entries up to peak_index are recreated on every peak_detector call; entries beyond it are
	 * never read.
	 */
	private t_peak_min_max min_max[] = new t_peak_min_max[PEAK_CNT];

	private void peak_init(t_peak_min_max peak) {
		peak.down_wave = 0;
		peak.up_wave = 0;
		peak.down_value = 0f;
		peak.up_value = 0f;
	}

	/**
	 * Peak detector function. Returns the mean distance in samples between
	 * consistent neighbouring peaks, or 0 if none were found.
	 */
	float peak_detector(float pn_x[]) {
		int peak_index = -1;
		int k = 1; // sample 0 seeds the initial values

		float last_up_value = pn_x[0];
		float up_value = pn_x[0];
		int up_k = 0;
		float last_down_value = pn_x[0];
		float down_value = pn_x[0];
		int down_k = 0;
		while (k < BUFFER_SIZE) {
			// if up peak, store local max
			if (pn_x[k] <= up_value && up_value > last_up_value) {
				float d_value = up_value - last_up_value;

				if (d_value > min_max_delta) {
					// At most PEAK_CNT - 1 = 6 peaks are kept; the seventh qualifying peak ends
					// the scan.
					if (++peak_index < PEAK_CNT - 1) {
						min_max[peak_index] = new t_peak_min_max();
						peak_init(min_max[peak_index]);
						min_max[peak_index].up_wave = 1;
						min_max[peak_index].up_k = up_k;
						min_max[peak_index].up_value = d_value;
					} else {
						peak_index--;
						break;
					}
				}
				last_up_value = pn_x[k];
			}

			if (up_value <= last_up_value) {
				last_up_value = up_value;
			}

			up_value = pn_x[k];
			up_k = k;

			// check down peak, store local min and positive delta for future
			// use
			if (pn_x[k] >= down_value && down_value < last_down_value) {
				float d_value = last_down_value - down_value;

				if (d_value > min_max_delta) {
					// A fall is attached to the latest peak and ignored before the first one; a
					// later fall overwrites an earlier one for the same peak.
					if (peak_index != -1) {
						min_max[peak_index].down_wave = 1;
						min_max[peak_index].down_k = down_k;
						min_max[peak_index].down_value = d_value;
					}
				}
				last_down_value = pn_x[k];
			}

			if (down_value >= last_down_value) {
				last_down_value = down_value;
			}
			down_value = pn_x[k];
			down_k = k;

			k++;
		}
		// At least two peaks are needed to measure one spacing.
		if (peak_index < 1) {
			return 0;
		}
		try {
			int i = 1;
			int action_count = 0;
			float action_sum = 0;
			while (i <= peak_index) {
				// check that local peak is neighbour to local low
				if (min_max[i - 1].down_wave == 1 && min_max[i].up_wave == 1 && min_max[i].down_wave == 1) {
					float up_ratio = min_max[i - 1].down_value / min_max[i].up_value;
					if (up_ratio < min_max_ratio_down || up_ratio > min_max_ratio_up) {
						i++;
						continue;
					}
					float down_ratio = min_max[i].up_value / min_max[i].down_value;
					if (down_ratio < min_max_ratio_down || down_ratio > min_max_ratio_up) {
						i++;
						continue;
					}

					int delta_up = min_max[i].up_k - min_max[i - 1].up_k;
					int delta_down = min_max[i].down_k - min_max[i - 1].down_k;
					Log.d("PEAK" + i, "up ratio=" + up_ratio + "   " + min_max[i - 1].down_value + "-> " + min_max[i].up_value
							+ " dk = " + delta_up + "\n");

					Log.d("PEAK" + i, "down ratio=" + down_ratio + "   " + min_max[i].up_value + "-> " + min_max[i].down_value
							+ " dk = " + delta_down + " shift = " + Math.abs(delta_down - delta_up) + "\n");

					if (Math.abs(delta_up - delta_down) <= peak_shift_limit) {
						action_count++;
						// E.g. peaks at 10 and 30 with troughs at 18 and 37 give delta_up 20 and
						// delta_down 19, adding 19.5.
						action_sum += (delta_up + delta_down) * 0.5f;
					}

				}
				i++;
			}

			if (action_count == 0)
				return 0;

			// Truncated to whole samples; the caller treats the 0 returned for no match as no
			// result.
			return (int) (action_sum / action_count);
		} catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		}
	}

	/**
	 * Signal periodicity function: calculates autocorrelation values and finds
	 * max autocorrelation position (this is estimated heartrate period) from
	 * two highest peaks, and also checks if they are equal with some
	 * restrictions.
	 */
	void rf_signal_periodicity(float pn_x[], float aut_lag0) {
		int n_lag = LOWEST_PERIOD;
		float aut = rf_autocorrelation(pn_x, n_lag);

		float aut0, aut1 = aut;

		int n_lag_max = 0;
		boolean max_found = false;
		int dn_lag_max[] = new int[2];
		int dn_lag_max_index = -1;
		while (n_lag <= HIGHEST_PERIOD) {
			n_lag++;
			aut0 = aut1;
			aut1 = aut;
			aut = rf_autocorrelation(pn_x, n_lag);
			// still going up, continue to step further
			if (!(aut < aut1)) {
				continue;
			}
			// previous value is not a local maximum
			if (aut1 < aut0) {
				continue;
			}

			ratio = aut / aut_lag0;
			if (ratio < min_autocorrelation_ratio) {
				continue;
			}
			if (!max_found) {
				n_lag_max = n_lag - 1;
				max_found = true;
			} else {
				int period_calc = (n_lag - n_lag_max);
				n_lag_max = n_lag - 1;
				if (period_calc <= HIGHEST_PERIOD && period_calc >= LOWEST_PERIOD) {
					dn_lag_max_index++;
					if (dn_lag_max_index == 2)
						break;
					dn_lag_max[dn_lag_max_index] = period_calc;
					max_found = false;
				}
			}
		}
		n_last_peak_interval = 0;
		Log.d("HB", "dn_lag_max = " + dn_lag_max[0] + " " + dn_lag_max[1]);
		if (dn_lag_max_index > -1) {
			if (dn_lag_max_index > 0) {
				if (Math.abs(dn_lag_max[0] - dn_lag_max[1]) > 3) {
					return;
				}
				n_last_peak_interval = (dn_lag_max[0] + dn_lag_max[1]) / 2;
			} else {
				n_last_peak_interval = dn_lag_max[0];
			}
		}

	}

	float f_sumsq;

	/*
	 * Root mean square function. One-pass algorithm. Finds square sum and
	 * divides with length and then calculates square root.
	 */
	float rf_rms(float x[]) {

		f_sumsq = 0;
		int i;
		for (i = 0; i < BUFFER_SIZE; i++) {
			f_sumsq += x[i] * x[i];
		}
		f_sumsq /= BUFFER_SIZE;

		return (float) Math.sqrt(f_sumsq);
	}

	/*
	 * Pearson correlation function
	 */
	float rf_Pcorrelation(float x[], float y[]) {

		float r = 0;
		int i;
		for (i = 0; i < BUFFER_SIZE; i++) {
			r += x[i] * y[i];
		}
		r /= BUFFER_SIZE;
		return r;
	}
}
