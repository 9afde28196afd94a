// Stand-in for the outside DFU library (no registry serves it): loads an image file.
package com.realsil.sdk.dfu.image;

import com.realsil.sdk.dfu.exception.LoadFileException;
import com.realsil.sdk.dfu.model.BinInfo;
import com.realsil.sdk.dfu.model.BinParameters;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FirmwareLoaderX {

    /**
     * Reads the whole file named by the parameters. A file that can't be read throws; an empty
     * one gives a bin info with STATUS_EMPTY_IMAGE.
     */
    public static BinInfo loadImageBinInfo(LoadParams params) throws LoadFileException {
        BinParameters binParameters = params.getBinParameters();
        String path = binParameters == null ? null : binParameters.getFilePath();
        if (path == null || path.isEmpty()) {
            throw new LoadFileException("no image file", LoadFileException.ERROR_FILE_NOT_READ);
        }
        try {
            byte[] image = Files.readAllBytes(new File(path).toPath());
            return new BinInfo(path, image.length > 0 ? BinInfo.STATUS_OK : BinInfo.STATUS_EMPTY_IMAGE, image);
        } catch (IOException e) {
            throw new LoadFileException(e.toString(), LoadFileException.ERROR_FILE_NOT_READ);
        }
    }
}
