package com.lanralix.neurosdk.neyrox;

/** PLACEHOLDER so the tree compiles; the real class comes with the Neyrox protocol issue. */
public interface NeyroxGattBleResponse {
    void bleDataResponse(int code, byte[] data, String uuid);
    void bleOnCharacteristicWrite(int code, byte[] data, String uuid);
    void bleStateResponse(int state);
}
