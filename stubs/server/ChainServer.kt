// Stand-in for the three servers the app reads the chain through, which cannot be reached here:
// the Ethereum JSON-RPC node (node_url), the block explorer API (explorer_url) and the coin price
// API (price_url), all set in src/main/res/values/settings.xml to this one server on 127.0.0.1.
// It answers from one in-memory Ledger; addresses match without regard to case and come back
// lower-case, as the explorer's do.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.InputStreamReader
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import org.web3j.abi.FunctionReturnDecoder
import org.web3j.abi.TypeEncoder
import org.web3j.abi.TypeReference
import org.web3j.abi.datatypes.Address
import org.web3j.abi.datatypes.Type
import org.web3j.abi.datatypes.generated.Uint256
import org.web3j.crypto.Hash
import org.web3j.utils.Numeric

object ChainServer {

    const val PORT = 18545
    /** The first four bytes of keccak("balanceOf(address)"). */
    private const val BALANCE_OF_SELECTOR = "70a08231"

    private var server: HttpServer? = null

    @Volatile
    lateinit var ledger: Ledger
        private set

    /** Starts the server once, and gives it a freshly seeded ledger on every call. */
    @Synchronized
    fun start() {
        ledger = Ledger.seeded()
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("127.0.0.1", PORT), 0).apply {
            createContext("/") { exchange ->
                try {
                    respond(exchange)
                } finally {
                    exchange.close()
                }
            }
            executor = Executors.newCachedThreadPool { r -> Thread(r, "chain-server").apply { isDaemon = true } }
            start()
        }
    }

    private fun respond(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val (status, body) = when {
            path.startsWith("/explorer/api") -> 200 to explorer(query(exchange.requestURI.rawQuery))
            path.startsWith("/price/api/v3/coins/") -> price(path.substringAfterLast('/'))
            exchange.requestMethod == "POST" && path == "/" ->
                200 to rpc(JsonParser().parse(InputStreamReader(exchange.requestBody, Charsets.UTF_8)).asJsonObject)
            else -> 404 to JsonObject().apply { addProperty("error", "not found") }
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.contains('=') }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    // ---- JSON-RPC node ----

    private fun rpc(request: JsonObject): JsonObject {
        val params = request.getAsJsonArray("params") ?: JsonArray()
        val response = JsonObject().apply {
            addProperty("jsonrpc", "2.0")
            add("id", request["id"])
        }
        try {
            // Unknown methods get code -32000 here, while JSON-RPC 2.0 reserves -32601 for a
            // method not found; eth_getBalance and eth_getTransactionCount also ignore the block
            // parameter that a real node honours.
            val result: String = when (val method = request["method"].asString) {
                "eth_gasPrice" -> quantity(ledger.gasPrice)
                "eth_blockNumber" -> quantity(BigInteger.valueOf(ledger.blockNumber()))
                "eth_getBalance" -> quantity(ledger.ethBalance(params[0].asString))
                "eth_getTransactionCount" -> quantity(BigInteger.valueOf(ledger.nonce(params[0].asString)))
                "eth_call" -> call(params[0].asJsonObject)
                "eth_sendRawTransaction" -> ledger.send(params[0].asString)
                else -> throw IllegalArgumentException("the method $method does not exist")
            }
            response.addProperty("result", result)
        } catch (e: Exception) {
            response.add("error", JsonObject().apply {
                addProperty("code", -32000)
                addProperty("message", e.message ?: e.toString())
            })
        }
        return response
    }

    /** Only the token's balanceOf(address) can be called. */
    private fun call(transaction: JsonObject): String {
        val data = Numeric.cleanHexPrefix((transaction["data"] ?: transaction["input"]).asString)
        // Any other call reverts here, whereas a real node runs whatever contract code the target
        // address holds.
        require(transaction["to"].asString.equals(ledger.tokenAddress, ignoreCase = true) && data.startsWith(BALANCE_OF_SELECTOR)) {
            "execution reverted"
        }
        @Suppress("UNCHECKED_CAST")
        val owner = FunctionReturnDecoder.decode(
            data.substring(BALANCE_OF_SELECTOR.length),
            listOf(object : TypeReference<Address>() {}) as List<TypeReference<Type<*>>>
        )[0].value as String
        return Numeric.prependHexPrefix(TypeEncoder.encode(Uint256(ledger.phmBalance(owner))))
    }

    private fun quantity(value: BigInteger) = Numeric.encodeQuantity(value)

    // ---- block explorer ----

    private fun explorer(q: Map<String, String>): JsonObject = when ("${q["module"]}.${q["action"]}") {
        "account.txlist" -> list(ledger.transactionsOf(q.getValue("address")), q, token = false)
        "account.tokentx" -> list(
            ledger.tokenTransfersOf(q.getValue("address"))
                .takeIf { q["contractaddress"] == null || q["contractaddress"].equals(ledger.tokenAddress, ignoreCase = true) }
                .orEmpty(), q, token = true
        )
        "account.tokenbalance" -> ok(
            if (q["contractaddress"].equals(ledger.tokenAddress, ignoreCase = true)) ledger.phmBalance(q.getValue("address")).toString() else "0"
        )
        "stats.ethprice" -> ok(JsonObject().apply {
            addProperty("ethusd", ledger.ethUsd.toString())
            addProperty("ethusd_timestamp", (System.currentTimeMillis() / 1000).toString())
        })
        "proxy.eth_sendRawTransaction" -> rpc(JsonObject().apply {
            addProperty("id", 1)
            addProperty("method", "eth_sendRawTransaction")
            add("params", JsonArray().apply { add(q["hex"]) })
        })
        "transaction.gettxreceiptstatus" -> ok(JsonObject().apply {
            addProperty("status", ledger.transaction(q.getValue("txhash"))?.let { if (it.success) "1" else "0" } ?: "")
        })
        else -> JsonObject().apply {
            addProperty("status", "0")
            addProperty("message", "NOTOK")
            addProperty("result", "Error! Missing Or invalid Module name")
        }
    }

    private fun ok(result: Any): JsonObject = JsonObject().apply {
        addProperty("status", "1")
        addProperty("message", "OK")
        add("result", Gson().toJsonTree(result))
    }

    private fun list(transactions: List<Ledger.Tx>, q: Map<String, String>, token: Boolean): JsonObject {
        val sorted = if (q["sort"] == "asc") transactions else transactions.reversed()
        val offset = q["offset"]?.toInt() ?: sorted.size.coerceAtLeast(1)
        val page = q["page"]?.toInt() ?: 1
        val rows = sorted.drop((page - 1) * offset).take(offset).map { row(it, token) }
        return JsonObject().apply {
            addProperty("status", if (rows.isEmpty()) "0" else "1")
            addProperty("message", if (rows.isEmpty()) "No transactions found" else "OK")
            add("result", JsonArray().apply { rows.forEach { add(it) } })
        }
    }

    private fun row(tx: Ledger.Tx, token: Boolean): JsonElement = JsonObject().apply {
        val head = ledger.blockNumber()
        addProperty("blockNumber", tx.blockNumber.toString())
        addProperty("timeStamp", tx.timeStamp.toString())
        addProperty("hash", tx.hash)
        addProperty("nonce", tx.nonce.toString())
        addProperty("blockHash", Hash.sha3String("block-${tx.blockNumber}"))
        addProperty("transactionIndex", "0")
        addProperty("from", tx.from)
        addProperty("to", if (token) tx.tokenTo else tx.to)
        addProperty("value", (if (token) tx.tokenValue else tx.value).toString())
        addProperty("contractAddress", if (token) ledger.tokenAddress else "")
        if (token) {
            addProperty("tokenName", ledger.tokenName)
            addProperty("tokenSymbol", ledger.tokenSymbol)
            addProperty("tokenDecimal", ledger.tokenDecimals.toString())
        } else {
            addProperty("isError", if (tx.success) "0" else "1")
            addProperty("txreceipt_status", if (tx.success) "1" else "0")
        }
        addProperty("gas", tx.gas.toString())
        addProperty("gasPrice", tx.gasPrice.toString())
        addProperty("gasUsed", tx.gasUsed.toString())
        addProperty("cumulativeGasUsed", tx.gasUsed.toString())
        addProperty("input", tx.input)
        addProperty("confirmations", (head - tx.blockNumber + 1).toString())
    }

    // ---- coin prices ----

    private fun price(id: String): Pair<Int, JsonObject> =
        if (id != ledger.coinId) 404 to JsonObject().apply { addProperty("error", "coin not found") }
        else 200 to JsonObject().apply {
            addProperty("id", id)
            addProperty("symbol", ledger.tokenSymbol.lowercase())
            add("market_data", JsonObject().apply {
                // Only a usd price is given, where the coin price API lists current_price in many
                // currencies.
                add("current_price", JsonObject().apply { addProperty("usd", ledger.phmUsd) })
            })
        }
}
