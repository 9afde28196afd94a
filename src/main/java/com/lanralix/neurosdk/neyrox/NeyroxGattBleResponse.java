package com.lanralix.neurosdk.neyrox;

/**
 * GATT results that NeyroxBLEDevice hands to NeyroxClientImpl.
 */
public interface NeyroxGattBleResponse {
    /**
     * A notification or indication came from the characteristic with the given UUID.
     */
    void bleDataResponse(int status, byte[] value, String UUID);

    /**
     * The last chunk of a frame was written to the characteristic with the given UUID.
     */
    void bleOnCharacteristicWrite(int status, byte[] value, String UUID);

    /**
     * Link state: 3 disconnected, 6 connected, 8 characteristics found, 9 notifications enabled.
     */
    void bleStateResponse(int state);
}
