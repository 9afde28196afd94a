/*
 * Lists wristband models, each with a fixed integer id that getId returns, e.g. 0x21 (33) for the
 * last.
 */
package com.lanralix.neurosdk.def;

public enum WristbandModel {

    WRISTBAND_MODEL_NEYROX_N1_171(0x10),
    WRISTBAND_MODEL_NEYROX_N1_184(0x11),
    WRISTBAND_MODEL_NEYROX_PRO_171(0x20),
    WRISTBAND_MODEL_NEYROX_PRO_184(0x21);

    private int id;

    WristbandModel(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
