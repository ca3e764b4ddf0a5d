/*
 * Keeps one lazily built Retrofit for the app. It points at BaseUrl plus a slash so that Api's
 * relative paths resolve under it, reads JSON with Gson, and posts enqueue callbacks to the main
 * looper.
 */
package com.valrobex.wangzhelibao.http

import android.os.Handler
import android.os.Looper
import com.valrobex.wangzhelibao.Constants
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitManager private constructor() {
    private val mRetrofit: Retrofit = Retrofit.Builder()
        .baseUrl(Constants.BaseUrl + "/")
        .addConverterFactory(GsonConverterFactory.create())
        // every caller touches views in its callback: answer on the main thread
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .build()

    fun getmRetrofit(): Retrofit = mRetrofit

    companion object {
        /**
         * lazy is synchronized by default, so threads that race on first use still get one
         * instance.
         */
        private val manager by lazy { RetrofitManager() }

        @JvmStatic
        fun getInstance(): RetrofitManager = manager
    }
}
