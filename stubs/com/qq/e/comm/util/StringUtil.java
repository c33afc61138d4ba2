// Stand-in for the ad SDK (com.qq.e), which cannot be had here: a plain ad service that ships this helper.
package com.qq.e.comm.util;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
