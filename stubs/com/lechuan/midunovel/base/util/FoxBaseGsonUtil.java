// Stand-in for the red-packet ad SDK (com.lechuan.midunovel), which cannot be had here: its Gson helper.
package com.lechuan.midunovel.base.util;

import com.google.gson.Gson;

public class FoxBaseGsonUtil {
    public static <T> T GsonToBean(String json, Class<T> clazz) {
        return new Gson().fromJson(json, clazz);
    }
}
