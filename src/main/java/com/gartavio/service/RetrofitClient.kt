package com.gartavio.service

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.gartavio.R
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The block explorer API, at the base URL of the explorer_url setting. Callbacks arrive on the
 * main thread, where the screens touch their views.
 */
object RetrofitClient {

    val client: ApiInterface by lazy { create(R.string.explorer_url) }

    internal fun create(baseUrlRes: Int): ApiInterface {
        val mainThread = Handler(Looper.getMainLooper())
        return Retrofit.Builder()
            .baseUrl(applicationContext().getString(baseUrlRes))
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor { mainThread.post(it) }
            .build()
            .create(ApiInterface::class.java)
    }

    // The clients are objects that callers reach without a Context, so the settings are read
    // through the running application.
    private fun applicationContext(): Context =
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
}
