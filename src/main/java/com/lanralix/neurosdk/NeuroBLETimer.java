/*
 * Calls a listener at a fixed period from a background AsyncTask loop that sleeps 10 ms per tick.
 * setOnTimerListener sets the period and builds the task, whose tick count is fixed at that point.
 * startTimer runs the task, and stopTimer ends the loop and drops the task. The listener runs on
 * the background thread.
 */
package com.lanralix.neurosdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

public class NeuroBLETimer {
	
	private Context applicationContext;
	private boolean isTimerBLEActive = false;
	private MyTimerTask timerTask;
	
	private OnNeuroBLETimer onTimerListener = null;
	private int listenerPeriodMs = 100; 

	public NeuroBLETimer() {		
	}

	public NeuroBLETimer(Context context) {
		applicationContext = context;
	}

	public class MyTimerTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Written by cancel on the caller's thread and read by the loop, hence volatile.
		 */
		private volatile boolean isRunning = false;
		private static final int TIMER_PERIOD_MS = 10;

		private int ticks = 0;
		private int listenerTicks;

		public MyTimerTask(int period) {
			// Integer division: 100 ms gives 10 ticks, 25 ms gives 2 (about 20 ms), and anything
			// under 10 gives 0, which fires on every tick.
			listenerTicks = period / TIMER_PERIOD_MS;
		}

		protected void onPreExecute() {
			super.onPreExecute();

			isRunning = true;
		}

		@Override
		protected Void doInBackground(Void... params) {		
			while (isRunning) {
				try {
					// The sleep does not count the listener's own run time, so each period
					// stretches by it. An interrupt is swallowed and the loop goes on.
					Thread.sleep(TIMER_PERIOD_MS);
					ticks++;
					if (ticks >= listenerTicks) {
						ticks = 0;
						if (onTimerListener != null) onTimerListener.onTimerAction();	
					}
				} 
				catch (InterruptedException e) {
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			isRunning = false;
		}

		public void cancel() {
			isRunning = false;
		}
	}

	public void startTimer() {
		// An AsyncTask runs only once. stopTimer drops the task so the next start builds a fresh
		// one; a task that already runs is kept, so stopTimer can still end it.
		if (timerTask == null) timerTask = new MyTimerTask(listenerPeriodMs);		
		if (timerTask.getStatus() == AsyncTask.Status.RUNNING) return;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// The thread pool executor keeps this long loop from blocking other AsyncTasks on
				// the default serial executor.
				timerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else timerTask.execute();
		}
		catch (Exception ex) {
			// execute throws if this task has run before; dropping the task lets the next call
			// build a fresh one.
			timerTask = null;
		}
	}

	public void stopTimer() {
		try {
			if (timerTask!=null) {
				// stop the loop; interrupting alone does not end it
				timerTask.cancel();
				timerTask.cancel(true);
				timerTask = null;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void setOnTimerListener(OnNeuroBLETimer listener, int periodMS)
	{
		// install listener repeat time
		listenerPeriodMs = periodMS;
		// An existing task keeps its old tick count; the new period applies only to a task built
		// after stopTimer.
		if (timerTask ==  null) timerTask = new MyTimerTask(periodMS);
		this.onTimerListener = listener;
	}
}
