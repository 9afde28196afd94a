package com.lanralix.neurosdk;

/**
 * It has a single method, so it can be supplied as a lambda.
 */
public interface NeuroBLEConnectResponse {
    /**
     * Функция onConnectResponse. Функция для обратных вызовов статуса подключения
     * @param status Код статуса подключения
     */
    void onConnectResponse(int status);
}
