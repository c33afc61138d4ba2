/*
 * Keeps strings, ints and JSON-serialised objects in one private SharedPreferences file named
 * cache. Writes use apply, so they go to disk in the background and can be read back at once from
 * memory.
 */
package com.app.exchangestation.util

import android.content.Context
import com.alibaba.fastjson.JSON

object CacheUtil {
    private fun prefs(context: Context) = context.getSharedPreferences("cache", Context.MODE_PRIVATE)

    fun getString(context: Context, key: String): String? = prefs(context).getString(key, null)

    fun putString(context: Context, key: String, value: String?) = prefs(context).edit().putString(key, value).apply()

    /**
     * Returns 0 when the key is absent, which looks the same as a stored 0.
     */
    fun getInt(context: Context, key: String): Int = prefs(context).getInt(key, 0)

    fun putInt(context: Context, key: String, value: Int) = prefs(context).edit().putInt(key, value).apply()

    fun <T> getObject(context: Context, key: String, clazz: Class<T>): T? =
        getString(context, key)?.let { JSON.parseObject(it, clazz) }

    fun putObject(context: Context, key: String, value: Any) = putString(context, key, JSON.toJSONString(value))

    /**
     * Removes the key whatever type of value it holds.
     */
    fun clearStringData(context: Context, key: String) = prefs(context).edit().remove(key).apply()
}
