package com.gartavio.models

import com.google.gson.annotations.SerializedName

class TransactionItem(
    @SerializedName("blockNumber") val blockNumber: String,
    @SerializedName("timeStamp") val timeStamp: String,
    @SerializedName("hash") val hash: String,
    @SerializedName("nonce") val nonce: String,
    @SerializedName("blockHash") val blockHash: String,
    @SerializedName("from") val from: String,
    @SerializedName("contractAddress") val contractAddress: String,
    @SerializedName("to") val to: String,
    @SerializedName("value") val value: String,
    @SerializedName("tokenName") val tokenName: String,
    @SerializedName("tokenSymbol") val tokenSymbol: String,
    @SerializedName("tokenDecimal") val tokenDecimal: String,
    @SerializedName("transactionIndex") val transactionIndex: String,
    @SerializedName("gas") val gas: String,
    @SerializedName("gasPrice") val gasPrice: String,
    @SerializedName("gasUsed") val gasUsed: String,
    @SerializedName("cumulativeGasUsed") val cumulativeGasUsed: String,
    @SerializedName("input") val input: String,
    @SerializedName("confirmations") val confirmations: String
) {

}
