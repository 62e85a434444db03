// Stand-in for the Ethereum chain that the app reads through its node, block explorer and price
// API (served by ChainServer): accounts with their ETH and PHM balances and nonces, the mined
// transactions, the gas price and the USD prices, seeded from stubs/resources/chain-ledger.json.
// A transaction is mined as soon as it is sent.
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.InputStreamReader
import java.math.BigInteger
import org.web3j.abi.FunctionEncoder
import org.web3j.abi.FunctionReturnDecoder
import org.web3j.abi.TypeReference
import org.web3j.abi.datatypes.Address
import org.web3j.abi.datatypes.Function
import org.web3j.abi.datatypes.Type
import org.web3j.abi.datatypes.generated.Uint256
import org.web3j.crypto.Hash
import org.web3j.crypto.SignedRawTransaction
import org.web3j.crypto.TransactionDecoder
import org.web3j.utils.Numeric

class Ledger private constructor(seed: JsonObject) {

    class Tx(
        val hash: String, val blockNumber: Long, val timeStamp: Long, val nonce: Long,
        val from: String, val to: String, val value: BigInteger, val gas: BigInteger,
        val gasPrice: BigInteger, val gasUsed: BigInteger, val input: String, val success: Boolean,
        /** Recipient and amount of a token transfer(address,uint256) call, else null. */
        val tokenTo: String?, val tokenValue: BigInteger?
    )

    private val token = seed.getAsJsonObject("token")
    val tokenAddress: String = token["address"].asString.lowercase()
    val tokenName: String = token["name"].asString
    val tokenSymbol: String = token["symbol"].asString
    val tokenDecimals: Int = token["decimals"].asInt
    var coinId: String = token["coinId"].asString
    var gasPrice: BigInteger = seed["gasPrice"].asBigInteger
    var ethUsd: Double = seed["ethUsd"].asDouble
    var phmUsd: Double = seed["phmUsd"].asDouble

    private val eth = mutableMapOf<String, BigInteger>()
    private val phm = mutableMapOf<String, BigInteger>()
    private val nonces = mutableMapOf<String, Long>()
    private val mined = mutableListOf<Tx>()

    init {
        seed.getAsJsonArray("accounts").map { it.asJsonObject }.forEach {
            val address = it["address"].asString.lowercase()
            eth[address] = it["eth"].asBigInteger
            phm[address] = it["phm"].asBigInteger
        }
        // The history is what led to the seeded balances, so it is recorded without moving them.
        seed.getAsJsonArray("history").map { it.asJsonObject }.forEachIndexed { index, it ->
            val from = it["from"].asString.lowercase()
            val to = it["to"].asString.lowercase()
            val tokenValue = it["phm"]?.asBigInteger
            val input = if (tokenValue == null) "0x" else transferInput(to, tokenValue)
            record(
                Hash.sha3String("seed-$index"), it["time"].asLong, from, if (tokenValue == null) to else tokenAddress,
                it["eth"]?.asBigInteger ?: BigInteger.ZERO, gasFor(tokenValue != null), gasPrice, input, true,
                to.takeIf { tokenValue != null }, tokenValue
            )
        }
    }

    @Synchronized
    fun ethBalance(address: String): BigInteger = eth[address.lowercase()] ?: BigInteger.ZERO

    @Synchronized
    fun phmBalance(address: String): BigInteger = phm[address.lowercase()] ?: BigInteger.ZERO

    @Synchronized
    fun nonce(address: String): Long = nonces[address.lowercase()] ?: 0

    @Synchronized
    fun blockNumber(): Long = FIRST_BLOCK + mined.size

    @Synchronized
    fun transaction(hash: String): Tx? = mined.find { it.hash.equals(hash, ignoreCase = true) }

    /** Every transaction sent from or to the address, oldest first. */
    @Synchronized
    fun transactionsOf(address: String): List<Tx> = address.lowercase().let { a -> mined.filter { it.from == a || it.to == a } }

    /** The token transfers that moved tokens from or to the address, oldest first. */
    @Synchronized
    fun tokenTransfersOf(address: String): List<Tx> =
        address.lowercase().let { a -> mined.filter { it.success && it.tokenTo != null && (it.from == a || it.tokenTo == a) } }

    /**
     * Mines a signed raw transaction: recovers its sender, then moves the ETH it carries, or the
     * tokens of a transfer(address,uint256) call to the token, and charges the gas. When the
     * balances cannot cover it, it is recorded as failed and nothing moves. Returns its hash.
     */
    @Synchronized
    fun send(signedHex: String): String {
        val tx = TransactionDecoder.decode(signedHex) as SignedRawTransaction
        val from = tx.from.lowercase()
        val to = tx.to.lowercase()
        val data = Numeric.cleanHexPrefix(tx.data ?: "")
        val tokenCall = to == tokenAddress && data.startsWith(TRANSFER_SELECTOR)
        var tokenTo: String? = null
        var tokenValue: BigInteger? = null
        if (tokenCall) {
            @Suppress("UNCHECKED_CAST")
            val args = FunctionReturnDecoder.decode(
                data.substring(TRANSFER_SELECTOR.length),
                listOf(object : TypeReference<Address>() {}, object : TypeReference<Uint256>() {}) as List<TypeReference<Type<*>>>
            )
            tokenTo = (args[0].value as String).lowercase()
            tokenValue = args[1].value as BigInteger
        }
        val gasUsed = gasFor(tokenCall)
        val cost = tx.value + gasUsed * tx.gasPrice
        val success = ethBalance(from) >= cost && (tokenValue == null || phmBalance(from) >= tokenValue)
        if (success) {
            eth[from] = ethBalance(from) - cost
            eth[to] = ethBalance(to) + tx.value
            if (tokenTo != null && tokenValue != null) {
                phm[from] = phmBalance(from) - tokenValue
                phm[tokenTo] = phmBalance(tokenTo) + tokenValue
            }
        }
        val hash = Hash.sha3(signedHex)
        record(hash, System.currentTimeMillis() / 1000, from, to, tx.value, gasUsed, tx.gasPrice,
            Numeric.prependHexPrefix(data), success, tokenTo, tokenValue, tx.gasLimit)
        return hash
    }

    private fun record(
        hash: String, time: Long, from: String, to: String, value: BigInteger, gasUsed: BigInteger,
        gasPrice: BigInteger, input: String, success: Boolean, tokenTo: String?, tokenValue: BigInteger?,
        gas: BigInteger = gasUsed
    ) {
        val nonce = nonce(from)
        nonces[from] = nonce + 1
        mined.add(Tx(hash, blockNumber() + 1, time, nonce, from, to, value, gas, gasPrice, gasUsed, input, success, tokenTo, tokenValue))
    }

    private fun gasFor(tokenTransfer: Boolean): BigInteger = if (tokenTransfer) TOKEN_TRANSFER_GAS else TRANSFER_GAS

    private fun transferInput(to: String, value: BigInteger): String =
        FunctionEncoder.encode(Function("transfer", listOf(Address(to), Uint256(value)), emptyList()))

    companion object {
        const val FIRST_BLOCK = 11_000_000L
        val TRANSFER_GAS: BigInteger = BigInteger.valueOf(21_000)
        val TOKEN_TRANSFER_GAS: BigInteger = BigInteger.valueOf(51_000)
        /** The first four bytes of keccak("transfer(address,uint256)"). */
        const val TRANSFER_SELECTOR = "a9059cbb"

        fun seeded(): Ledger {
            val stream = Ledger::class.java.getResourceAsStream("/chain-ledger.json")!!
            return Ledger(InputStreamReader(stream, Charsets.UTF_8).use { JsonParser().parse(it).asJsonObject })
        }
    }
}
