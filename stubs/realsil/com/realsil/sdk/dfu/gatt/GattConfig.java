// Stand-in for the outside DFU library (no registry serves it): the GATT side of an update.
package com.realsil.sdk.dfu.gatt;

/**
 * The stand-in's transfer looks up the OTA service; cache, discovery and PHY tuning are taken
 * without effect.
 */
public class GattConfig {
    private String otaServiceUuid;

    public String getOtaServiceUuid() {
        return otaServiceUuid;
    }

    public static class Builder {
        private final GattConfig config = new GattConfig();

        public Builder refreshCache(boolean enabled) {
            return this;
        }

        public Builder otaServiceUuid(String uuid) {
            config.otaServiceUuid = uuid;
            return this;
        }

        public Builder phy(int phy) {
            return this;
        }

        public Builder characteristicCacheValueEnabled(boolean enabled) {
            return this;
        }

        public GattConfig build() {
            return config;
        }
    }
}
