/*
 * Wraps an API reply: status and message strings plus a list of TransactionItem records, empty by
 * default.
 */
package com.gartavio.models

import com.google.gson.annotations.SerializedName

class TransactionResponse (
    @SerializedName("status") val status: String,
    @SerializedName("message") val message: String,
    @SerializedName("result") val result: List<TransactionItem>? = emptyList()
){}
