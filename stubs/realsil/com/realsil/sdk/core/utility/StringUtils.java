// Stand-in for the outside DFU library (no registry serves it): its string helper.
package com.realsil.sdk.core.utility;

public class StringUtils {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }
}
