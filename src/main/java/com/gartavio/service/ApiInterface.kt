/*
 * Declares Retrofit HTTP endpoints for an Ethereum mainnet wallet. The two POST calls send JSON
 * bodies built from string maps, and the GET calls pass their arguments as query parameters on
 * fixed module and action paths. Each method returns an unexecuted Retrofit Call, so the caller
 * decides whether to execute or enqueue it. Responses are parsed either into a raw JsonObject or
 * into TransactionResponse. Default parameter values let most callers pass only an address or a
 * hash.
 */
package com.gartavio.service

import com.google.gson.JsonObject
import com.gartavio.models.TransactionResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query
import java.util.HashMap

interface ApiInterface {

    /**
     * Each POST sends its key in a fixed header, so these two endpoints take no key argument,
     * unlike the GET calls below, which send it as the apikey query parameter.
     */
    @Headers(
        "Content-Type:application/json",
        "x-api-key:TRANSFER_API_KEY_PLACEHOLDER"
    )
    /**
     * The body map is serialized as a flat JSON object whose values are all strings, and the
     * caller fills in its fields.
     */
    @POST("v1/bc/eth/mainnet/tokens/transfer")
    fun sendPHM(@Body body: HashMap<String, String>): Call<JsonObject>

    @Headers(
        "Content-Type:application/json",
        "x-api-key:GAS_API_KEY_PLACEHOLDER"
    )
    @POST("v1/bc/eth/mainnet/txs/gas")
    fun gasEth(@Body body: HashMap<String, String>): Call<JsonObject>

    /**
     * The hex query carries a raw transaction that has already been signed, and this call only
     * relays it.
     */
    @Headers("Content-Type:application/json")
    @GET("api?module=proxy&action=eth_sendRawTransaction")
    fun sendETH(
        @Query("hex") hexValue: String,
        @Query("apikey") api: String = "API_KEY_PLACEHOLDER"
    ): Call<JsonObject>

    /**
     * By default it asks for blocks 0 through 999999999, and desc sorting puts the newest
     * transactions first.
     */
    @Headers("Content-Type:application/json")
    @GET("api?module=account&action=txlist")
    fun getETHTransaction(
        @Query("address") address: String,
        @Query("startblock") startblock: String = "0",
        @Query("endblock") endblock: String = "999999999",
        @Query("sort") sort: String = "desc",
        @Query("apikey") api: String = "API_KEY_PLACEHOLDER"
    ): Call<TransactionResponse>

    /**
     * This is the same query as getETHTransaction with paging added: page 1 with offset 100 asks
     * for the 100 newest entries.
     */
    @Headers("Content-Type:application/json")
    @GET("api?module=account&action=txlist")
    fun getLimitETHTransaction(
        @Query("address") address: String,
        @Query("startblock") startblock: String = "0",
        @Query("endblock") endblock: String = "999999999",
        @Query("page") page: String = "1",
        @Query("offset") offset: String = "100",
        @Query("sort") sort: String = "desc",
        @Query("apikey") api: String = "API_KEY_PLACEHOLDER"
    ): Call<TransactionResponse>

    /**
     * The token contract is fixed in the path, so only the holder address varies, and the tag
     * latest reads the balance at the newest block.
     */
    @Headers("Content-Type:application/json")
    @GET("api?module=account&action=tokenbalance&contractaddress=0xbbd227e805b90b8FE8f4c01A3f4E48bdAE0599af")
    fun getPHMbalance(
        @Query("address") address: String,
        @Query("tag") tag: String = "latest",
        @Query("apikey") api: String = "API_KEY_PLACEHOLDER"
    ): Call<JsonObject>

    @Headers("Content-Type:application/json")
    @GET("api?module=stats&action=ethprice")
    fun getETHprice(@Query("apikey") api: String = "API_KEY_PLACEHOLDER"): Call<JsonObject>

    @Headers("Content-Type:application/json")
    @GET("api?module=account&action=tokentx")
    fun getPHMTransaction(
        @Query("address") address: String,
        @Query("startblock") startblock: String = "0",
        @Query("endblock") endblock: String = "999999999",
        @Query("sort") sort: String = "desc",
        @Query("apikey") api: String = "API_KEY_PLACEHOLDER"
    ): Call<TransactionResponse>

    /**
     * Unlike getPHMTransaction, the contract is a required argument here and the results are
     * paged, 100 per page by default.
     */
    @Headers("Content-Type:application/json")
    @GET("api?module=account&action=tokentx")
    fun getPHTTransaction(
        @Query("contractaddress") contract: String,
        @Query("address") address: String,
        @Query("page") page: String = "1",
        @Query("offset") offset: String = "100",
        @Query("sort") sort: String = "desc",
        @Query("apikey") api: String = "API_KEY_PLACEHOLDER"
    ): Call<TransactionResponse>

    @Headers("Content-Type:application/json")
    @GET("api?module=transaction&action=gettxreceiptstatus")
    fun getTransactionState(
        @Query("txhash") txhash: String,
        @Query("apikey") api: String = "API_KEY_PLACEHOLDER"
    ): Call<JsonObject>

    /**
     * This call takes no key and no parameters, so the fixed path is the whole request.
     */
    @Headers("Content-Type:application/json")
    @GET("api/v3/coins/jaldazo")
    fun getExchangeRate(): Call<JsonObject>

}
