/*
 * Describes the server calls for Retrofit. Each call returns a cold Observable of the raw body, so
 * nothing is sent until a caller subscribes. Callers parse the JSON themselves, the way
 * LoginActivity reads code, data and msg. Every call except login and getSettingInfo sends a jwt
 * header, and the caller must pass in the jwt that login returned.
 */
package com.app.exchangestation.service

import io.reactivex.Observable
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface ApiService {
    @FormUrlEncoded
    @POST("user/login")
    fun login(@Field("mobile") mobile: String, @Field("password") password: String): Observable<ResponseBody>

    @GET("app/checkUpdate")
    fun checkUpdate(@Header("jwt") jwt: String): Observable<ResponseBody>

    @GET("app/popData")
    fun loadPopData(@Header("jwt") jwt: String): Observable<ResponseBody>

    @GET("app/settingInfo")
    fun getSettingInfo(): Observable<ResponseBody>

    @GET("app/splash")
    fun loadSplashImage(@Header("jwt") jwt: String): Observable<ResponseBody>

    @GET("user/signRecord")
    fun signRecord(@Header("jwt") jwt: String): Observable<ResponseBody>

    @POST("user/signIn")
    fun signIn(@Header("jwt") jwt: String): Observable<ResponseBody>

    @POST("user/addScore")
    fun addScore(@Header("jwt") jwt: String): Observable<ResponseBody>

    @GET("user/info")
    fun loadUserInfomation(@Header("jwt") jwt: String): Observable<ResponseBody>

    @GET("user/score")
    fun loadScore(@Header("jwt") jwt: String): Observable<ResponseBody>

    /**
     * Multipart, so the avatar is sent as a file part, built by the caller, next to the jwt
     * header.
     */
    @Multipart
    @POST("user/uploadAvatar")
    fun uploadAvatar(@Header("jwt") jwt: String, @Part file: MultipartBody.Part): Observable<ResponseBody>
}
