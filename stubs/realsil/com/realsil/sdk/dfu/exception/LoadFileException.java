// Stand-in for the outside DFU library (no registry serves it): an image file that can't be read.
package com.realsil.sdk.dfu.exception;

import com.realsil.sdk.dfu.DfuException;

public class LoadFileException extends DfuException {
    public static final int ERROR_FILE_NOT_READ = 4099;

    public LoadFileException(String message, int errCode) {
        super(message, errCode);
    }
}
