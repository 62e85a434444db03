/*
 * Sends ether from the wallet address passed in the launching intent. It reads the network gas
 * price and the account balance from a JSON-RPC node, fetches a USD price through a REST client,
 * and shows the fee. The gas price in whole gwei, estimatedGwei, drives everything else: getPrice
 * turns it into estimatedETH and estimatedGasPrice, which the Max button, the Send checks and
 * transferETH all read. Send stays disabled until getPrice first succeeds. On confirmation,
 * transferETH fetches the nonce, signs a 21000-gas transfer locally, posts the signed hex through
 * the REST client, stores the returned hash and closes the screen. A QR reader can fill the
 * address, and the form is hidden while the reader is shown.
 */
package com.gartavio.views

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.PointF
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.dlazaro66.qrcodereaderview.QRCodeReaderView
import com.google.gson.JsonObject
import com.gartavio.R
import com.gartavio.service.AESUtils
import com.gartavio.service.RetrofitClient
import io.jaldazo.kit.extension.isNetworkAvailable
import io.jaldazo.kit.extension.shrinkOnTouch
import java.math.BigDecimal
import java.math.BigInteger
import java.text.DecimalFormat
import kotlinx.android.synthetic.main.activity_send_eth.*
import org.web3j.crypto.Credentials
import org.web3j.crypto.RawTransaction
import org.web3j.crypto.TransactionEncoder
import org.web3j.protocol.Web3j
import org.web3j.protocol.http.HttpService
import org.web3j.protocol.core.DefaultBlockParameterName
import org.web3j.protocol.core.methods.response.EthGetBalance
import org.web3j.protocol.core.methods.response.EthGetTransactionCount
import org.web3j.utils.Convert
import org.web3j.utils.Numeric
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements the QR listener so that the reader view delivers decoded text to onQRCodeRead.
 */
class SendETHActivity : AppCompatActivity(), QRCodeReaderView.OnQRCodeReadListener {

    /**
     * Built in onCreate before any request is made, and shut down only after a send the server
     * accepts.
     */
    private var web3: Web3j? = null
    /**
     * These lateinit fields are set only inside successful replies, in getETHAmount and
     * transferETH. Reading them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var balanceWei: EthGetBalance
    private lateinit var balanceInEther: BigDecimal
    private lateinit var ethGetTransactionCount: EthGetTransactionCount
    /**
     * True while the QR reader is shown. onBackPressed uses it to return to the form instead of
     * closing the screen.
     */
    private var isQrEnabled: Boolean = false
    /**
     * Fee in ETH for 21000 gas. It stays 0.0 until getPrice succeeds.
     */
    var estimatedETH = 0.0
    /**
     * Stays 0.0 until the balance arrives, so until then the Send check rejects every positive
     * amount.
     */
    var myETHBalance = 0.0
    private var walletAddress = ""
    /**
     * Holds the encrypted key under "two" and the last accepted transaction hash under
     * "transaction".
     */
    var sharedPref: SharedPreferences? = null
    /**
     * USD price per ETH, kept as a string. It is empty until getPrice succeeds, and Send is
     * enabled only after that.
     */
    var priceETH = ""
    /**
     * ETH total (amount plus fee) as shown in the confirmation dialog.
     */
    var total = ""
    /**
     * Gas price in wei that is passed to transferETH; 13 gwei gives 13000000000.
     */
    var estimatedGasPrice:Long = 0
    var estimatedGwei = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_eth)
        sharedPref = getSharedPreferences("com.phmwallet.prefs", Context.MODE_PRIVATE)

        try {
            supportActionBar?.hide()
        } catch (e: NullPointerException) {
        }

        web3 = Web3j.build(HttpService(getString(R.string.node_url)))

        // The gas price is fetched once, when the screen is created, and arrives off the main
        // thread; getPrice() then works out the fee. estimatedGwei is then only changed through the
        // settings card. A failed reply shows as a toast and Send stays disabled.
        web3!!.ethGasPrice().sendAsync().whenComplete { reply, error -> runOnUiThread {
            if (error != null || reply.hasError()) {
                Toast.makeText(this@SendETHActivity, "Error occurred while getting the gas price, try again later", Toast.LENGTH_SHORT).show()
                return@runOnUiThread
            }
            val ethGasPrice = reply.gasPrice
            // Rounds up to the next whole gwei, so 12.2 becomes 13 and any price below 1 gwei
            // becomes 1, never below the network's.
            estimatedGwei = Math.ceil(Convert.fromWei(BigDecimal(ethGasPrice), Convert.Unit.GWEI).toDouble()).toInt()
            getPrice()
        } }

        // Only getPrice enables the button, after it has computed a fee and a USD price.
        button_send.isEnabled = false

        // The address extra is required; `!!` throws if the intent lacks it.
        walletAddress = intent.getStringExtra("address")!!

        setupPasteTextView()
        setupQrCodeReaderView()
        setupScanTextView()

        // This placeholder stays until getETHAmount's reply replaces it. It stays for good if that
        // call fails.
        text_available_balance.text = getString(R.string.amount_loading)

        button_exit.setOnClickListener {
            finish()
        }

        button_why_fee.shrinkOnTouch()
        // Explains the fee in a dialog. The negative button opens the linked article in a browser.
        button_why_fee.setOnClickListener {

            val builder = AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog)
            builder.setTitle("Why Network Fee?")
            builder.setMessage("PHT is part of the Ethereum blockchain network.\nEther (ETH) is the fuel for that network.\nWhen you send ETH or ERC20 tokens (PHT), you must pay the miners to execute the transaction.\nThat payment is calculated in gas, and gas is always paid in ETH.")
            builder.setPositiveButton(R.string.ok) { _, _ ->
            }
            builder.setNegativeButton(R.string.learn_more) { _, _ ->
                val goToMEW = Uri.parse("https://kb.myetherwallet.com/en/transactions/what-is-gas")
                val visit = Intent(Intent.ACTION_VIEW, goToMEW)
                startActivity(visit)
            }
            builder.show()
        }

        // Wires the Send checks, then starts the one balance read this screen makes.
        setSendButton()
        getETHAmount()

        // Fills the amount with the balance less the fee. With balance 0.05 and fee 0.000273, it
        // fills 0.049727. When the fee exceeds the balance, it fills the whole balance, which the
        // Send balance check then rejects whenever the fee is above zero.
        button_max.setOnClickListener{

            if(myETHBalance < estimatedETH){
                text_amount_eth.setText(String.format(getString(R.string.eth_balance), myETHBalance))
            }else{
                text_amount_eth.setText(String.format(getString(R.string.eth_balance), (myETHBalance - estimatedETH)))
            }
        }

        button_settings_eth.shrinkOnTouch()
        // Toggles the gas settings card. INVISIBLE keeps the card's layout space.
        button_settings_eth.setOnClickListener {

            if(cardview_eth_settings.visibility == View.VISIBLE){
                cardview_eth_settings.visibility = View.INVISIBLE
            }else{
                cardview_eth_settings.visibility = View.VISIBLE
            }

        }

        // Saves a user gas price in gwei. An empty field only shows an error, and its early return
        // also skips hiding the keyboard.
        button_save.setOnClickListener{


            if (text_gas_price.text.toString().trim() == "") {
                text_gas_price.error = getString(R.string.required_gas)
                text_gas_price.requestFocus()
                return@setOnClickListener
            }else{


                if(isNetworkAvailable()){

                    // Compares against the current estimatedGwei, which after an earlier save is
                    // the user's value. With a network price of 13, saving 10 asks first; after
                    // that, 11 saves without a warning.
                    if(text_gas_price.text.toString().toInt() < estimatedGwei){

                        val builder = AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog)
                        builder.setTitle("IMPORTANT")
                        builder.setMessage("Setting the Gas Price to lower than the recommended value might cause the transaction to fail or to take much longer than usual time to complete.\nAre you sure you want to save?")
                        builder.setPositiveButton(android.R.string.yes) { _, _ ->


                            estimatedGwei = text_gas_price.text.toString().toInt()
                            getPrice()
                            cardview_eth_settings.visibility = View.INVISIBLE

                        }
                        builder.setNegativeButton(android.R.string.no) { _, _ ->

                            text_gas_price.setText(estimatedGwei.toString())
                        }
                        builder.show()

                    }else{

                        estimatedGwei = text_gas_price.text.toString().toInt()
                        getPrice()
                        cardview_eth_settings.visibility = View.INVISIBLE
                    }

                }else{

                    // When offline, nothing is saved and the card stays open.
                    val builder = AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog)
                    builder.setTitle("Internet Required")
                    builder.setMessage("The app requires connection to internet to create a new wallet.")
                    builder.setPositiveButton(R.string.ok) { _, _ -> }
                    builder.setCancelable(false)
                    builder.show()
                }

            }


            hideKeyboard(button_save)

        }

    }

    /**
     * Fetches the USD price and recomputes every fee value from the current estimatedGwei. A
     * failed call shows a toast. A non-successful or null reply changes nothing, so Send keeps its
     * previous state.
     */
    fun getPrice(){
        val ethInfo = RetrofitClient.client.getETHprice()

        ethInfo.enqueue(object: Callback<JsonObject> {
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Toast.makeText(this@SendETHActivity, t.toString(), Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                if(response.isSuccessful){

                    if(response.body()==null){
                        return
                    }
                    else{
                        // Expects a body shaped like {"result":{"ethusd":...}}. With 13 gwei the
                        // fee is 0.000273 ETH.
                        val result = response.body()!!.get("result").asJsonObject
                        val ethPrice = result.get("ethusd")
                        priceETH = ethPrice.asDouble.toString()
                        // fee of a plain transfer: 21000 gas at the gwei price, in ETH
                        estimatedETH = estimatedGwei.toDouble() * 0.000021
                        // The gwei string is scaled to wei as an exact decimal before the Long
                        // conversion.
                        estimatedGasPrice = Convert.toWei(estimatedGwei.toString(), Convert.Unit.GWEI).toLong()
                        // Writes the value back so that the settings card shows the gwei now in
                        // use.
                        text_gas_price.setText(estimatedGwei.toString())
                    }
                    // Only reached with a non-null body. At 0.000273 ETH and a price of 2000, the
                    // fee is 0.546 USD.
                    val fee = estimatedETH * priceETH.toDouble()
                    text_fee.text = String.format(getString(R.string.get_phm_fee), estimatedETH, fee)
                    button_send.isEnabled = true
                    button_send.setTextColor(resources.getColor(R.color.white))

                }

            }

        })
    }
    /**
     * Called only from onCreate, so this screen never refreshes the balance after the first reply.
     */
    private fun getETHAmount(){
        // The balance is read at the latest block, off the main thread, and converted from wei to
        // ether. The double kept here is what every balance check uses.
        web3!!.ethGetBalance(walletAddress, DefaultBlockParameterName.LATEST).sendAsync().whenComplete { reply, error -> runOnUiThread {
            if (error != null || reply.hasError()) {
                Toast.makeText(this@SendETHActivity, "Error occurred while getting the ETH balance, try again later", Toast.LENGTH_SHORT).show()
                return@runOnUiThread
            }
            balanceWei = reply
            balanceInEther = Convert.fromWei(balanceWei.balance.toString(), Convert.Unit.ETHER)
            myETHBalance = balanceInEther.toDouble()
            text_available_balance.text = String.format(getString(R.string.available_eth_balance), myETHBalance)
        } }
    }

    private fun setupPasteTextView() {
        button_paste.setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // With an empty clipboard, or no text in its clip, the address field is left untouched.
            if (!clipboard.hasPrimaryClip()) {
                return@setOnClickListener
            }
            // Only the first clip item is read.
            val item = clipboard.primaryClip?.getItemAt(0)
            val text = (item?.text ?: return@setOnClickListener).toString()
            // Replaces whatever address was typed before.
            text_enter_address.setText(text)
        }
    }

    /**
     * Decoding is on, autofocus runs every 2 s, and the back camera is used. The view starts
     * hidden, but onResume and onPause start and stop the camera whatever its visibility.
     */
    private fun setupQrCodeReaderView() {
        view_qr_code_reader.setOnQRCodeReadListener(this)
        view_qr_code_reader.setQRDecodingEnabled(true)
        view_qr_code_reader.setAutofocusInterval(2000L)
        view_qr_code_reader.setBackCamera()
        view_qr_code_reader.visibility = View.GONE
    }

    /**
     * Puts the decoded text in the field as read. Send's checks validate it later. Then it closes
     * the reader and shows again the nine views the scan button hid.
     */
    override fun onQRCodeRead(text: String, points: Array<out PointF>) {
        text_enter_address.setText(text)
        view_qr_code_reader.visibility = View.GONE
        isQrEnabled = false

        text_enter_address.requestFocus()

        button_qr.visibility = View.VISIBLE
        button_paste.visibility = View.VISIBLE
        button_send.visibility = View.VISIBLE
        button_exit.visibility = View.VISIBLE
        text_available_balance.visibility = View.VISIBLE
        text_fee.visibility = View.VISIBLE
        button_max.visibility = View.VISIBLE
        text_amount_eth.visibility = View.VISIBLE
        button_why_fee.visibility = View.VISIBLE

    }

    override fun onResume() {
        super.onResume()
        view_qr_code_reader.startCamera()
    }

    override fun onPause() {
        super.onPause()
        view_qr_code_reader.stopCamera()
    }

    /**
     * While the reader is open, Back closes it and restores the form without changing the address.
     * Otherwise it closes the screen.
     */
    override fun onBackPressed() {
        if (isQrEnabled) {
            view_qr_code_reader.visibility = View.GONE
            isQrEnabled = false
            button_qr.visibility = View.VISIBLE
            button_paste.visibility = View.VISIBLE
            button_send.visibility = View.VISIBLE
            button_exit.visibility = View.VISIBLE
            text_available_balance.visibility = View.VISIBLE
            text_fee.visibility = View.VISIBLE
            button_max.visibility = View.VISIBLE
            text_amount_eth.visibility = View.VISIBLE
            button_why_fee.visibility = View.VISIBLE
        } else {
            finish()
            super.onBackPressed()
        }
    }

    /**
     * Opens the reader only when the camera permission is already granted. Otherwise a tap only
     * triggers the request, and the reader opens on a later tap.
     */
    private fun setupScanTextView() {
        button_qr.setOnClickListener {
            if (checkAndRequestPermissions()) {
                view_qr_code_reader.visibility = View.VISIBLE
                isQrEnabled = true
                button_qr.visibility = View.GONE
                button_paste.visibility = View.GONE
                button_send.visibility = View.GONE
                button_exit.visibility = View.GONE
                text_available_balance.visibility = View.GONE
                text_fee.visibility = View.GONE
                button_max.visibility = View.GONE
                text_amount_eth.visibility = View.GONE
                button_why_fee.visibility = View.GONE
            }
        }
    }

    companion object {
        /**
         * Request code passed to requestPermissions.
         */
        const val REQUEST_ID_MULTIPLE_PERMISSIONS = 1
    }

    /**
     * Returns true only when the camera permission is held. Otherwise it asks for it and returns
     * false at once, before the user answers.
     */
    private fun checkAndRequestPermissions(): Boolean {
        val camera = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)

        val listPermissionsNeeded = ArrayList<String>()
        if (camera != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.CAMERA)
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toTypedArray(), REQUEST_ID_MULTIPLE_PERMISSIONS)
            return false
        }

        return true
    }

    /**
     * Reads the nonce as the sender's transaction count at the latest block. It builds a plain
     * transfer with a fixed 21000 gas limit and the given wei gas price, signs it locally and
     * posts the signed hex.
     */
    fun transferETH(from: String, to: String, privateKey: String, amount: String, gasPrice: Long) {

        val ethGetTransactionCountFuture = web3?.ethGetTransactionCount(from, DefaultBlockParameterName.LATEST)?.sendAsync()
        // The count arrives off the main thread; a failed reply is reported as a send error.
        ethGetTransactionCountFuture!!.whenComplete { reply, error -> runOnUiThread {
            if (error != null || reply.hasError()) {
                Toast.makeText(this@SendETHActivity, "Error occurred while sending ETH, try again later", Toast.LENGTH_SHORT).show()
                return@runOnUiThread
            }
            ethGetTransactionCount = reply
            val nonce = ethGetTransactionCount.transactionCount
            // Derives the signing key pair from the decrypted private key string.
            val fromAddressCredentials = Credentials.create(privateKey)
            // "0.5" becomes 500000000000000000 wei. Any fraction below one wei is dropped by
            // toBigInteger.
            val valueInWei = Convert.toWei(amount, Convert.Unit.ETHER).toBigInteger()

            val transaction = RawTransaction.createEtherTransaction(
                BigInteger.valueOf(nonce.toLong()),
                BigInteger.valueOf(gasPrice),
                BigInteger.valueOf(21000),
                to,
                valueInWei
            )

            val signed =
                TransactionEncoder.signMessage(transaction, fromAddressCredentials)

            // Hex-encodes the signed bytes with a 0x prefix for the REST call.
            val signedData = Numeric.toHexString(signed)
            RetrofitClient.client.sendETH(signedData).enqueue(object : Callback<JsonObject> {
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    Toast.makeText(this@SendETHActivity, "Error occurred while sending ETH, try again later", Toast.LENGTH_SHORT).show()
                }

                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {

                    val text = response.body()?.get("result")?.toString() ?: ""
                    // Gson's toString keeps the JSON quotes around a string result, so they are
                    // stripped before the empty check. Only a non-empty result is stored and closes
                    // the screen; an error status or a reply without a result is a send error.
                    if (text.replace("\"", "") != "") {

                        // Overwrites any previously stored hash.
                        val editor = sharedPref!!.edit()
                        editor.putString("transaction", response.body()!!.get("result").toString().replace("\"", ""))
                        editor.apply()

                        // Stops the node client before closing, since this screen sends nothing
                        // more.
                        web3?.shutdown()
                        finish()
                    } else {
                        Toast.makeText(this@SendETHActivity, "Error occurred while sending ETH, try again later", Toast.LENGTH_SHORT).show()
                    }
                }
            })
        } }
    }

    /**
     * Uses the given view's window token, so the view must be attached to this window.
     */
    fun hideKeyboard(view: View) {
        val inputMethodManager = view.context.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Runs the checks in order and stops at the first one that fails. Address empty, then the "0x"
     * prefix (only the prefix is checked), then an amount that is empty, unparsable or not
     * positive, then amount plus fee above the balance, then more than 8 decimals.
     */
    private fun setSendButton() {
        button_send.setOnClickListener {

            if (text_enter_address.text.toString().trim() == "") {
                text_enter_address.error = getString(R.string.required_eth)
                text_enter_address.requestFocus()
                return@setOnClickListener
            } else if (!text_enter_address.text.toString().trim().startsWith("0x")) {
                text_enter_address.error = getString(R.string.wrong_address_eth)
                text_enter_address.requestFocus()
                return@setOnClickListener
            } else if (text_amount_eth.text.isEmpty() || (text_amount_eth.text.toString().toDoubleOrNull() ?: 0.0) <= 0) {
                text_amount_eth.requestFocus()
                text_amount_eth.error = getString(R.string.insufficient_amount)
                return@setOnClickListener
            } else if (text_amount_eth.text.toString().toDouble() + estimatedETH > myETHBalance) {
                text_amount_eth.requestFocus()
                text_amount_eth.error = getString(R.string.insufficient_balance)
                return@setOnClickListener
            }else if (text_amount_eth.text.toString().contains(".")) {
                if (text_amount_eth.text.toString().split(".")[1].length > 8) {
                    text_amount_eth.error = getString(R.string.minimum_eth_to_sent)
                    return@setOnClickListener
                }
            }

            hideKeyboard(button_send)

            // Reads the encrypted key, with "none" when absent, and decrypts it before the dialog
            // is shown.
            val encryptedKey = sharedPref!!.getString("two", "none")
            val privateKey = AESUtils.decrypt(encryptedKey)

            // USD values of the amount alone and of amount plus fee, both at the price from
            // getPrice.
            val value = text_amount_eth.text.toString().toDouble() * priceETH.toDouble()
            val total = (text_amount_eth.text.toString().toDouble() + estimatedETH) * priceETH.toDouble()
            val tokensTotal = (text_amount_eth.text.toString().toDouble() + estimatedETH)

            // avoid scientific notation in the shown ETH total
            if(tokensTotal.toString().contains("E")){
                // "#" has no minimum integer digits, so 2.73E-4 formats as ".000273", and the
                // leading "0" added next gives "0.000273".
                val df = DecimalFormat("#")
                df.maximumFractionDigits = 8
                this.total = "0"+df.format(tokensTotal)
            }else{
                this.total = tokensTotal.toString()
            }

            val builder = AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog)
            builder.setTitle("Confirm Transaction")
            // Reuses the fee line already shown on screen, so it reflects the last getPrice
            // result.
            builder.setMessage("Send: ${text_amount_eth.text} ETH (≈ $${String.format("%.2f", value)})\n\nTo: ${text_enter_address.text}\n\nTransaction ${text_fee.text}\n\n\nTotal: ${this.total} ETH (≈ $${String.format("%.2f", total)})")
            builder.setPositiveButton(android.R.string.yes) { _, _ ->

                if(isNetworkAvailable()){

                    // Passes the amount text as typed, plus the wei gas price from the last
                    // getPrice.
                    transferETH(walletAddress, text_enter_address.text.toString(), privateKey, text_amount_eth.text.toString(), estimatedGasPrice)

                }else{

                    // When offline, nothing is sent and the form stays open.
                    val builder = AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog)
                    builder.setTitle("Internet Required")
                    builder.setMessage("The app requires connection to internet to create a new wallet.")
                    builder.setPositiveButton(R.string.ok) { _, _ -> }
                    builder.setCancelable(false)
                    builder.show()
                }

            }
            builder.setNegativeButton(android.R.string.no) { _, _ -> }
            builder.show()

        }
    }
    }
