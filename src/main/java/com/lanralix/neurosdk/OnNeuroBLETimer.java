package com.lanralix.neurosdk;

/**
 * It runs on NeuroBLETimer's background thread, so post UI work to the main thread.
 */
public interface OnNeuroBLETimer {

	/**
	 * Функция onTimerAction. Выполняет указанное действие таймера
	 */
	void onTimerAction();
}
