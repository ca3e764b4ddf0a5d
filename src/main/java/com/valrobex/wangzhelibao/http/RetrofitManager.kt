package com.valrobex.wangzhelibao.http

import com.valrobex.wangzhelibao.Constants
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitManager private constructor() {
    private val mRetrofit: Retrofit = Retrofit.Builder()
        .baseUrl(Constants.BaseUrl + "/")
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    fun getmRetrofit(): Retrofit = mRetrofit

    companion object {
        private val instance by lazy { RetrofitManager() }

        @JvmStatic
        fun getInstance(): RetrofitManager = instance
    }
}
