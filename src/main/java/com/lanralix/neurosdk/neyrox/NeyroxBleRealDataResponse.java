package com.lanralix.neurosdk.neyrox;

import java.util.HashMap;

/**
 * Обратный вызов для данных несинхронного ответа
 */

public interface NeyroxBleRealDataResponse {

    /**
     * Delivers unsolicited response data, keyed by dataCase.
     */
    void onRealDataResponse(int dataCase, HashMap data);
}
