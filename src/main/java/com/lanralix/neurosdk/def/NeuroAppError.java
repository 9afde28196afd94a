package com.lanralix.neurosdk.def;

/***
 * Class containing constant values for generating device errors.
 */
public class NeuroAppError {
    /**
     * No errors occurred
     */
    public static final int ERROR_NO = 0;
    /**
     * Exchange error occurred
     */
    public static final int ERROR_EXCHANGE = 1;
    /**
     * Not supported error occurred
     */
    public static final int ERROR_NOT_SUPPORTED = 2;
    /**
     * Incorrect state of mode error occurred
     */
    public static final int ERROR_MODE = 3;
}
