// Stand-in for the outside DFU library (no registry serves it): what FirmwareLoaderX loads.
package com.realsil.sdk.dfu.image;

import android.content.Context;

import com.realsil.sdk.dfu.model.BinParameters;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;

/**
 * The stand-in loads a plain image, so only the file counts: the work mode, the band's info and
 * the chip, section and version checks belong to a vendor image format and are not applied.
 */
public class LoadParams {
    private BinParameters binParameters;

    public BinParameters getBinParameters() {
        return binParameters;
    }

    public static class Builder {
        private final LoadParams params = new LoadParams();

        public Builder setWorkMode(int workMode) {
            return this;
        }

        public Builder setOtaDeviceInfo(OtaDeviceInfo info) {
            return this;
        }

        public Builder setIcCheckEnabled(boolean enabled) {
            return this;
        }

        public Builder setSectionSizeCheckEnabled(boolean enabled) {
            return this;
        }

        public Builder versionCheckEnabled(boolean enabled, int mode) {
            return this;
        }

        public Builder with(Context context) {
            return this;
        }

        public Builder binParameters(BinParameters binParameters) {
            params.binParameters = binParameters;
            return this;
        }

        public LoadParams build() {
            return params;
        }
    }
}
