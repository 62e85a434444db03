package com.gartavio.service

import java.math.BigInteger
import org.web3j.abi.FunctionEncoder
import org.web3j.abi.TypeReference
import org.web3j.abi.datatypes.Address
import org.web3j.abi.datatypes.Function
import org.web3j.abi.datatypes.generated.Uint256
import org.web3j.crypto.Credentials
import org.web3j.protocol.Web3j
import org.web3j.protocol.core.RemoteCall
import org.web3j.protocol.core.methods.response.TransactionReceipt
import org.web3j.tx.Contract
import org.web3j.tx.TransactionManager

/**
 * The PHM ERC-20 token contract: its balance read and its transfer.
 */
class TokenPHM : Contract {

    private constructor(address: String, web3j: Web3j?, credentials: Credentials, gasPrice: BigInteger, gasLimit: BigInteger) :
        super(BINARY, address, web3j, credentials, gasPrice, gasLimit)

    private constructor(address: String, web3j: Web3j?, transactionManager: TransactionManager, gasPrice: BigInteger, gasLimit: BigInteger) :
        super(BINARY, address, web3j, transactionManager, gasPrice, gasLimit)

    fun balanceOf(owner: String): RemoteCall<BigInteger> {
        val function = Function("balanceOf", listOf(Address(owner)), listOf(object : TypeReference<Uint256>() {}))
        return executeRemoteCallSingleValueReturn(function, BigInteger::class.java)
    }

    /**
     * The receipt is the transaction manager's as it comes: with SendActivity's NoOpProcessor it
     * holds only the hash, which has no mined status for Contract's own status check to read.
     */
    fun transfer(to: String, value: BigInteger): RemoteCall<TransactionReceipt> {
        val function = Function("transfer", listOf(Address(to), Uint256(value)), emptyList())
        return RemoteCall {
            send(contractAddress, FunctionEncoder.encode(function), BigInteger.ZERO,
                gasProvider.getGasPrice(function.name), gasProvider.getGasLimit(function.name))
        }
    }

    companion object {
        // Only an already deployed token is loaded, so no deployment code is needed.
        private const val BINARY = ""

        fun load(address: String, web3j: Web3j?, credentials: Credentials, gasPrice: BigInteger, gasLimit: BigInteger) =
            TokenPHM(address, web3j, credentials, gasPrice, gasLimit)

        fun load(address: String, web3j: Web3j?, transactionManager: TransactionManager, gasPrice: BigInteger, gasLimit: BigInteger) =
            TokenPHM(address, web3j, transactionManager, gasPrice, gasLimit)
    }
}
