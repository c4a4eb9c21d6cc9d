/*
 * The Retrofit client of the POS server. Its base URL is the app's server unless the system
 * property nuhapos.api.url points it elsewhere (runs and tests point it at 127.0.0.1).
 */
package com.quadevex.nuhapos.data.remote

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    private val BASE_URL = System.getProperty("nuhapos.api.url", "https://app.example/")

    val apiService: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
