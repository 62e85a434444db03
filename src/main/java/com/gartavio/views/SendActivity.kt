/*
 * Runs the screen that sends PHT tokens from the wallet address passed in the intent. On creation
 * it asks the node for the gas price and loads the PHT and ETH balances. getPrice() then combines
 * estimatedGwei with the ETH/USD rate to show the fee and enable Send. The send and settings
 * listeners read and write its public fields (estimatedGwei, estimatedETH, estimatedGasPrice and
 * the balances), so these fields carry state between the screen, the dialogs and the network
 * replies. A confirmed send ends in transferPHM(), which signs and submits a token transfer and
 * closes the screen once the node replies.
 */
package com.gartavio.views

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.PointF
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.dlazaro66.qrcodereaderview.QRCodeReaderView
import com.google.gson.JsonObject
import com.gartavio.R
import com.gartavio.service.RetrofitClient
import com.gartavio.service.TokenPHM
import io.jaldazo.kit.extension.shrinkOnTouch
import java.math.BigDecimal
import java.math.BigInteger
import kotlinx.android.synthetic.main.activity_send.*
import org.web3j.crypto.Credentials
import org.web3j.protocol.Web3j
import org.web3j.protocol.core.DefaultBlockParameterName
import org.web3j.protocol.core.methods.response.EthGetBalance
import org.web3j.protocol.http.HttpService
import org.web3j.tx.FastRawTransactionManager
import org.web3j.tx.TransactionManager
import org.web3j.tx.response.NoOpProcessor
import org.web3j.utils.Convert
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Also acts as the QR reader's callback, so a scanned code fills the recipient field and brings
 * the form back.
 */
class SendActivity : AppCompatActivity(), QRCodeReaderView.OnQRCodeReadListener {

    /**
     * Set from the "address" extra in onCreate and used by both balance queries.
     */
    private var walletAddress = ""
    /**
     * Fee in ETH from the last successful getPrice(); SendButtonClickListener compares it with
     * myETHBalance.
     */
    var estimatedETH = 0.0
    /**
     * Gas price in whole gwei: 0 until the node replies, and later replaced by a price saved in
     * settings.
     */
    var estimatedGwei = 0
    /**
     * The same price in wei, passed to transferPHM(); for example, 24 gwei gives 24,000,000,000.
     */
    var estimatedGasPrice: Long = 0
    /**
     * ETH/USD rate kept as text from the last getPrice() reply.
     */
    private var priceETH = ""
    /**
     * Token balance in whole PHT after the hundredths conversion; 0 until it loads.
     */
    var myPHMBalance = 0.0
    /**
     * Read only by the fee check on send, and 0 until getETHAmount() succeeds, so before that any
     * fee above zero stops the send.
     */
    var myETHBalance = 0.0
    /**
     * Supplies the stored key that SendButtonClickListener decrypts, and receives the hash of the
     * last submitted transaction.
     */
    var sharedPref: SharedPreferences? = null
    /**
     * Built in onCreate and shut down only after a successful transfer.
     */
    private var web3: Web3j? = null
    /**
     * This and the next two fields are created anew on each transferPHM() call.
     */
    private lateinit var phmToken: TokenPHM
    private lateinit var transactionManager: TransactionManager
    private lateinit var receiptProcessor: NoOpProcessor
    /**
     * True while the camera view replaces the form; onBackPressed() uses it to return to the form
     * instead of closing.
     */
    private var isQrEnabled = false
    /**
     * Assigned only when a balance reply succeeds, so a failed reply keeps the previous value.
     */
    private lateinit var balanceWei: EthGetBalance
    private lateinit var balanceInEther: BigDecimal

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send)
        sharedPref = this.getSharedPreferences(
            "com.phmwallet.prefs", Context.MODE_PRIVATE
        )

        // A missing action bar makes !! throw, which is caught so the screen still opens.
        try {
            supportActionBar!!.hide()
        } catch (e: NullPointerException) {
            // no problem
        }

        // Must be built before the gas price and ETH balance queries, because both go through this
        // client.
        web3 = Web3j.build(HttpService(getString(R.string.node_url)))

        // The node's reply, the current gas price in wei, arrives off the main thread; getPrice()
        // then works out the fee. A failed reply shows as a toast and Send stays disabled.
        web3!!.ethGasPrice().sendAsync().whenComplete { reply, error -> runOnUiThread {
            if (error != null || reply.hasError()) {
                Toast.makeText(this@SendActivity, "Error occurred while getting the gas price, try again later", Toast.LENGTH_SHORT).show()
                return@runOnUiThread
            }
            val gasPriceWei = reply.gasPrice
            val gasPriceGwei = Convert.fromWei(BigDecimal(gasPriceWei), Convert.Unit.GWEI).toDouble()
            // Rounded up to whole gwei, e.g. 23.2 becomes 24, so the price is never below the
            // network's. The settings field and the low-price check compare integers with it.
            estimatedGwei = Math.ceil(gasPriceGwei).toInt()
            getPrice()
        } }

        // The screen needs an address, and a missing extra throws here.
        walletAddress = intent.getStringExtra("address")!!

        setupPasteTextView()
        setupQrCodeReaderView()
        setupScanTextView()
        text_available_balance.text = getString(R.string.amount_loading)
        // Stays disabled until getPrice() succeeds for the first time.
        button_send.isEnabled = false


        button_exit.setOnClickListener { finish() }

        // Fills in the whole PHT balance, for example 12.5; it gives 0.0 if the balance hasn't
        // loaded yet.
        button_max.setOnClickListener {
            text_amount.setText(myPHMBalance.toString())
        }


        button_why_fee.shrinkOnTouch()
        button_why_fee.setOnClickListener(WhyFeeClickListener(this))


        button_settings.shrinkOnTouch()
        // Toggles the gas price settings card that button_save works with.
        button_settings.setOnClickListener {
            if (cardview_settings.visibility == View.VISIBLE) cardview_settings.visibility = View.INVISIBLE
            else cardview_settings.visibility = View.VISIBLE
        }

        // The two balance queries below start after the Send listener is attached, and their
        // replies can arrive in either order.
        setSendButton()
        getPHMAmount()
        getETHAmount()

        text_amount.hint = "Amount PHT"
        button_save.setOnClickListener(SaveClickListener(this))

    }

    /**
     * Fetches ETH/USD and recomputes the fee from estimatedGwei. It runs once the node's gas price
     * arrives and again after a gas price is saved in settings. On failure only a toast appears,
     * and the fee and button stay as they were.
     */
    internal fun getPrice() {
        RetrofitClient.client.getETHprice().enqueue(object : Callback<JsonObject> {
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Toast.makeText(this@SendActivity, t.toString(), Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                if (response.isSuccessful) {
                    // A successful reply with no body changes nothing, so the fee text and the
                    // Send button stay as they were.
                    if (response.body() == null) return

                    // The rate is read from result.ethusd in the reply body.
                    priceETH = response.body()!!
                        .get("result").asJsonObject.get("ethusd").asDouble.toString()

                    // Fee estimate for a gas limit of 60000
                    estimatedETH = estimatedGwei * 0.00006
                    // One gwei is 10^9 wei, so 24 becomes 24,000,000,000, well inside a Long.
                    estimatedGasPrice = Convert.toWei(estimatedGwei.toString(), Convert.Unit.GWEI).toLong()
                    // Writing the value back shows the price in use, and SaveCancelListener
                    // restores the field from this same value.
                    text_gas_price.setText(estimatedGwei.toString())
                    // For example, 0.00144 ETH at 2000 USD gives 2.88 USD.
                    val feeUSD = estimatedETH * priceETH.toDouble()
                    text_fee.text = String.format(getString(R.string.get_phm_fee), estimatedETH, feeUSD)
                    // Send is enabled only here, after both a gas price and a rate are known.
                    button_send.isEnabled = true
                    button_send.setTextColor(resources.getColor(R.color.white))

                }
            }
        })
    }

    private fun getPHMAmount() {

        // Asks the service for the PHT balance of walletAddress.
        RetrofitClient.client.getPHMbalance(walletAddress)
            .enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {

                    // The result comes back as JSON text with quotes, so the quotes are stripped
                    // before the empty check and the parse. An error status has no result.
                    val resultAmount = response.body()?.get("result")?.toString() ?: ""
                    // A reply without a result yields "" and falls through to the toast.
                    if (resultAmount.replace("\"", "") != "") {
                        val balancePHM = response.body()!!.get("result")
                            .toString().replace("\"", "").toDouble()
                        // The balance is reported in hundredths of a token
                        myPHMBalance = balancePHM / 100
                        // For example, a result of 1250 shows as 12.5 PHT in the label.
                        text_available_balance.text =
                            String.format(getString(R.string.available_phm_balance), myPHMBalance)
                    } else {
                        Toast.makeText(
                            this@SendActivity,
                            "Error occurred while getting the PHT balance, try again later",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                // On failure the text stays at the loading string and myPHMBalance stays 0, so any
                // positive amount fails the balance check on send. A toast tells of the failure.
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    Toast.makeText(this@SendActivity, "Error occurred while getting the PHT balance, try again later", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Reads the latest balance off the main thread and converts wei to ether (10^18 wei = 1 ETH).
     * It is used only to check the fee can be paid.
     */
    private fun getETHAmount() {
        web3!!.ethGetBalance(walletAddress, DefaultBlockParameterName.LATEST).sendAsync().whenComplete { reply, error -> runOnUiThread {
            if (error != null || reply.hasError()) {
                Toast.makeText(this@SendActivity, "Error occurred while getting the ETH balance, try again later", Toast.LENGTH_SHORT).show()
                return@runOnUiThread
            }
            balanceWei = reply
            // For example, 1,500,000,000,000,000 wei gives 0.0015 ETH.
            balanceInEther = Convert.fromWei(balanceWei.balance.toString(), Convert.Unit.ETHER)
            myETHBalance = balanceInEther.toDouble()
        } }
    }

    private fun setupPasteTextView() {
        button_paste.setOnClickListener {
            val clipboard =
                getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // With nothing on the clipboard, or no text in its clip, the address field is left as
            // it is.
            if (!clipboard.hasPrimaryClip()) {
                return@setOnClickListener
            }
            // Only the first item of the clip is used.
            val pasteData = clipboard.primaryClip?.getItemAt(0)
            val address = (pasteData?.text ?: return@setOnClickListener).toString()
            text_enter_address.setText(address)
        }
    }


    /**
     * Sets up the reader and leaves it hidden; the QR button shows it after the camera permission
     * check.
     */
    private fun setupQrCodeReaderView() {
        val qrCodeReaderView = view_qr_code_reader
        qrCodeReaderView.setOnQRCodeReadListener(this)

        qrCodeReaderView.setQRDecodingEnabled(true)
        qrCodeReaderView.setAutofocusInterval(2000L)
        qrCodeReaderView.setBackCamera()
        qrCodeReaderView.visibility = View.GONE
    }

    /**
     * The decoded text goes straight into the address field, where the 0x check on send applies to
     * it as to typed text. The rest mirrors setupScanTextView(), showing again each view that it
     * hid.
     */
    override fun onQRCodeRead(text: String, points: Array<PointF>) {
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
        text_amount.visibility = View.VISIBLE
        button_why_fee.visibility = View.VISIBLE

    }

    override fun onResume() {
        super.onResume()
        // The camera runs between onResume and onPause whether or not the reader view is visible.
        view_qr_code_reader.startCamera()
    }

    override fun onPause() {
        super.onPause()
        view_qr_code_reader.stopCamera()
    }

    /**
     * Back first leaves the scanner and restores the same views as onQRCodeRead(); only from the
     * form does it close the screen.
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
            text_amount.visibility = View.VISIBLE
            button_why_fee.visibility = View.VISIBLE
        } else {
            finish()
            super.onBackPressed()
        }
    }

    /**
     * Swaps the form for the camera view when the camera permission is held. Without the
     * permission, the tap only makes the request and the form stays.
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
                text_amount.visibility = View.GONE
                button_why_fee.visibility = View.GONE
            }
        }

    }

    /**
     * Returns true only when the camera permission is already granted; otherwise it requests the
     * permission and returns false.
     */
    private fun checkAndRequestPermissions(): Boolean {
        val cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        val listPermissionsNeeded = ArrayList<String>()

        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA)
        }
        return if (listPermissionsNeeded.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                this, listPermissionsNeeded.toTypedArray(),
                REQUEST_ID_MULTIPLE_PERMISSIONS
            )
            false
        } else true
    }

    companion object {
        /**
         * Request code passed along with the camera permission request.
         */
        const val REQUEST_ID_MULTIPLE_PERMISSIONS = 1
    }

    /**
     * Called by SendConfirmListener with the token amount as an integer string in hundredths and
     * the gas price in wei. Each call builds a new transaction manager and token wrapper, with a
     * gas limit of 60000, the same figure the fee estimate uses.
     */
    internal fun transferPHM(to: String, privateKey: String, amount: String, gasPrice: Long) {

        // Derives the signing account from the decrypted key.
        val credentials = Credentials.create(privateKey)
        // The no-op processor does not wait for a receipt, so the reply carries only the
        // transaction hash.
        receiptProcessor = NoOpProcessor(web3)
        // Tracks the nonce locally and signs each transaction before sending it raw.
        transactionManager = FastRawTransactionManager(web3, credentials, receiptProcessor)

        // Loads the token contract with the gas price and limit fixed for its calls.
        phmToken = TokenPHM.load(
            "0xbbd227e805b90b8FE8f4c01A3f4E48bdAE0599af", web3, transactionManager,
            BigInteger.valueOf(gasPrice), BigInteger.valueOf(60000)
        )

        // The reply arrives off the main thread once the node accepts the transaction, so the
        // saved hash belongs to a pending transaction. A failed send shows as a toast.
        phmToken.transfer(to, BigInteger(amount)).sendAsync().whenComplete { transaction, error -> runOnUiThread {
            if (error != null) {
                Toast.makeText(this@SendActivity, "Error occurred while sending PHT, try again later", Toast.LENGTH_SHORT).show()
                return@runOnUiThread
            }
            // Stores the hash under "transaction", replacing any earlier one.
            with(sharedPref!!.edit()) {
                putString("transaction", transaction.transactionHash.toString())
                apply()
            }

            // The client is shut down only on success; after a failure the screen stays open with
            // the client still available for another try.
            web3?.shutdown()
            finish()
        } }
    }

    /**
     * Works for any view in the window, since only that view's window token is used.
     */
    internal fun hideKeyboard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun setSendButton() {
        button_send.setOnClickListener(SendButtonClickListener(this))
    }


}
