package com.lanralix.neurosdk;

/**
 * Receivers must cast obj according to code.
 */
public interface NeuroBLEDataResponse {
    /**
     * Функция onDataResponse. Функция для обратных вызовов получения данных
     * @param code Код данных, полученных с BLE
     * @param obj Данные Java Object в соответствии с кодом BLE Data
     */
    void onDataResponse(int code, Object obj);

}
