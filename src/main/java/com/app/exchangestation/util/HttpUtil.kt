/*
 * Builds each ApiService on first use, with one base URL. The two properties are built the same
 * way but are separate instances.
 */
package com.app.exchangestation.util

import com.app.exchangestation.service.ApiService
import com.hzy.request.Request

object HttpUtil {
    private const val BASE_URL = "https://api.server.example:8089/"

    val apiService: ApiService by lazy { Request.Builder().baseUrl(BASE_URL).create(ApiService::class.java) }

    val uploadApiService: ApiService by lazy { Request.Builder().baseUrl(BASE_URL).create(ApiService::class.java) }
}
