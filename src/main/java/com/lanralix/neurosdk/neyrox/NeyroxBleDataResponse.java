package com.lanralix.neurosdk.neyrox;

import java.util.HashMap;

/**
 * Callback интерфейс вызова обратной связи для ожидаемого результата
 */

public interface NeyroxBleDataResponse {
    /**
     * Delivers the expected result value together with its data map.
     */
    void onDataResponse(int deviceAddress, float resultValue, HashMap data);

}
