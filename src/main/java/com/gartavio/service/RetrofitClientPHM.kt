package com.gartavio.service

import com.gartavio.R

/**
 * The coin price API, at the base URL of the price_url setting.
 */
object RetrofitClientPHM {

    val client: ApiInterface by lazy { RetrofitClient.create(R.string.price_url) }
}
