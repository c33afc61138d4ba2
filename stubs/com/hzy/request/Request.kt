// Stand-in for the com.hzy request library, which Maven Central does not serve: Retrofit on OkHttp 3 with the RxJava 2 adapter.
package com.hzy.request

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.Retrofit

class Request {
    class Builder {
        private var baseUrl = ""

        fun baseUrl(url: String) = apply { baseUrl = url }

        fun <T> create(service: Class<T>): T = Retrofit.Builder().baseUrl(baseUrl)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build().create(service)
    }
}
