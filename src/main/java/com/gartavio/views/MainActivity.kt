/*
 * Shows one wallet's balance, its value in US dollars and its transaction list for either the PHM
 * token or ether, and lets the user switch between the two, refresh, receive, send and open the
 * info and PIN screens. onCreate needs an "address" extra, starts Koin, subscribes to the version
 * and maintenance observers, records the wallet in Firebase the first time it is seen, wires the
 * buttons and loads PHM. Each load runs as a chain: the balance from the node, then a price
 * request, then the transaction list. The spinner shows at the start of a chain, and refresh
 * normally comes back when the chain ends or stops on an error. isETH holds which asset is on
 * screen, and isPending, set in onResume from a stored transaction hash, blocks sending until a
 * 30-second poll sees the transaction settle.
 */
package com.gartavio.views

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.gson.JsonObject
import com.gartavio.R
import com.gartavio.adapter.TransactionsAdapterETH
import com.gartavio.adapter.TransactionsAdapterPHM
import com.gartavio.models.TransactionResponse
import com.gartavio.service.MaintenanceObserver
import com.gartavio.service.RetrofitClient
import com.gartavio.service.RetrofitClientPHM
import com.gartavio.service.TokenPHM
import com.gartavio.service.VersionObserver
import com.gartavio.service.app

import io.jaldazo.kit.extension.isNetworkAvailable

import java.math.BigDecimal
import java.math.BigInteger
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_main.*

import org.koin.android.ext.android.inject
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidFileProperties
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.web3j.crypto.Credentials
import org.web3j.protocol.Web3j
import org.web3j.protocol.core.DefaultBlockParameterName
import org.web3j.protocol.core.methods.response.EthGetBalance
import org.web3j.protocol.http.HttpService
import org.web3j.utils.Convert

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class MainActivity : AppCompatActivity() {

    /**
     * Rebuilt on every PHM load and read only inside getPHMAmount.
     */
    private lateinit var phmToken: TokenPHM
    /**
     * Set once from the launch intent, then passed to every screen opened from here and to every
     * balance and transaction request.
     */
    var theAddress = ""

    /**
     * True while the screen shows ether. It decides what the asset buttons, refresh and send do,
     * and each load method sets it at its start.
     */
    var isETH = false
    /**
     * Set by onResume while a transaction hash is stored and cleared by the poll once that
     * transaction settles. While it is true, send only shows a toast.
     */
    var isPending = false
    lateinit var transactionsAdapterPHM: TransactionsAdapterPHM
    lateinit var transactionsAdapterETH: TransactionsAdapterETH

    /**
     * Built in onCreate on the online path only, so it stays null when the activity is opened
     * offline or without an address.
     */
    private var web3 : Web3j? = null
    /**
     * A new Timer is made on each onResume that finds a pending hash, and onPause cancels it.
     */
    private var timer : java.util.Timer? = null
    /**
     * Both are set in getETHAmount's balance callback. Reading them before the first ether load
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var balanceWei : EthGetBalance
    private lateinit var balanceInEther : BigDecimal

    /**
     * Assigned in onCreate, on the online path only, just before the wallets lookup uses it.
     */
    private lateinit var database: DatabaseReference
    var sharedPref: SharedPreferences? = null
    /**
     * Time in milliseconds of the last back press that showed the exit toast.
     */
    private var backPressedTime : Long = 100

    /**
     * Both observers are resolved through Koin on first access, so they may be read only after
     * startKoin in onCreate.
     */
    private val versionObserver: VersionObserver by inject()
    private val maintenanceObserver: MaintenanceObserver by inject()
    /**
     * Without an "address" extra, onCreate hands off and returns. Everything else needs the
     * network. When offline, it shows only a dialog whose OK finishes the activity, and no client,
     * observer or button is set up.
     */
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The spinner starts hidden, and getPHMAmount shows it again at the end of the online
        // path.
        loading_circle.visibility = ProgressBar.GONE

        // supportActionBar is null when the theme has no action bar. The !! then throws, and the
        // catch lets the screen carry on without hiding anything.
        try {
            supportActionBar!!.hide()
        } catch (e : NullPointerException) {}
        // The same preference file holds the "three" flag read below and the pending "transaction"
        // hash read in onResume.
        sharedPref = getSharedPreferences("com.phmwallet.prefs", Context.MODE_PRIVATE)
        // Opened without "address" (a tapped push notification while no wallet screen is open),
        // the user goes through StartActivity, which asks for the PIN of a stored wallet.
        if (!intent.hasExtra("address")) {
            startActivity(Intent(this, StartActivity::class.java))
            finish()
            return
        }
        // The extra's presence was checked above. The !! still throws if it was put as null.
        theAddress = intent.getStringExtra("address")!!
        if (isNetworkAvailable()) {
            // Koin must start before versionObserver and maintenanceObserver are first read,
            // because by inject() resolves them lazily on that first access. stopKoin in onDestroy
            // and onBackPressed undoes this start.
            startKoin {
                androidContext(this@MainActivity)
                modules(app)
                androidFileProperties()
            }
            versionObserver.observe(this, Observer<String> {
                // Any value other than exactly "1.2" counts as outdated. The dialog can't be
                // cancelled, and its button opens the update link in a browser and finishes this
                // screen.
                if (it != "1.2") {
                    val builder = AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog)
                    builder.setTitle("Update Required")
                    builder.setMessage("A new update is released.\nIt could take a few hours for it to become available.")
                    builder.setPositiveButton(R.string.update) { dialog, which ->
                        val updateIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://bit.ly/2LMD6Lx"))
                        startActivity (updateIntent)
                        finish()
                    }
                    builder.setCancelable(false)
                    builder.show()
                }
            })

            // A true value shows a dialog that can only be left through OK, which finishes the
            // activity. A false value does nothing, so a dialog that is already showing stays
            // open.
            maintenanceObserver.observe(this, Observer<Boolean> {
                if (it) {
                    val builder = AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog)
                    builder.setTitle("Under Maintenance")
                    builder.setMessage("PHT Wallet is under maintenance now, please check back later.\nWe will be back shortly.\nThank you for your patience!")
                    builder.setPositiveButton(R.string.ok) { dialog, which ->
                        finish()
                    }
                    builder.setCancelable(false)
                    builder.show()
                }
            })

            // Both getPHMAmount and getETHAmount use this one client, built from the node URL
            // resource. It is shut down in onDestroy or on the exiting back press.
            web3 = Web3j.build(HttpService(getString(R.string.node_url)))

            database = FirebaseDatabase.getInstance().reference
            // This is a single read. If there is no node under wallets/<address>, the address is
            // written there, and the createdWallets counter is read and written back plus one.
            // Cancelled reads are ignored.
            this.database.child("wallets").child(theAddress).addListenerForSingleValueEvent (object: ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {}
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (!dataSnapshot.exists()) {
                        this@MainActivity.database.child("wallets").child(theAddress).setValue(theAddress)
                        this@MainActivity.database.child("stats").child("createdWallets").addListenerForSingleValueEvent(object : ValueEventListener {
                            override fun onCancelled(databaseError: DatabaseError) {}
                            override fun onDataChange(dataSnapshot: DataSnapshot) {
                                // The counter is read as text and parsed, so a stored 41 is
                                // written back as 42.
                                val wallets: Int = dataSnapshot.value.toString().toInt() + 1
                                this@MainActivity.database.child("stats").child("createdWallets").setValue(wallets)
                            }
                        })
                    }
                }
            })

            // When "three" was never set (the default is "no") or is stored as "no", the wallet
            // opens PrivateActivity with screen "start" and the same address, and this activity
            // finishes.
            if (sharedPref!!.getString("three", "no") == "no") {
                val intent = Intent(this, PrivateActivity::class.java)
                intent.putExtra("screen", "start")
                intent.putExtra("address", theAddress)
                startActivity(intent)
                finish()
            }

            // No adapter has been set on the list by this class at this point, so the empty-state
            // text normally shows until a load fills the list.
            if (list_transactions.childCount == 0) {
                text_no_transactions.visibility = View.VISIBLE
                list_transactions.visibility = View.GONE
            }else{
                text_no_transactions.visibility = View.GONE
            }

            // Tapping PHM reloads only when the screen is showing ether, and does nothing while
            // PHM is already shown. The offline dialog here and in the other handlers only informs
            // and keeps the screen open.
            button_phm.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (isNetworkAvailable()) {
                        if (isETH) {
                            getPHMAmount()
                        }
                    } else {
                        val builder = AlertDialog.Builder(this@MainActivity, R.style.Theme_AppCompat_Dialog)
                        builder.setTitle("Internet Required")
                        builder.setMessage("The app requires connection to internet to create a new wallet.")
                        builder.setPositiveButton(R.string.ok) { dialog, which ->
                        }
                        builder.setCancelable(false)
                        builder.show()
                    }
                }
            })

            // Mirror of the PHM button: it loads ether only when the screen is not already on
            // ether.
            button_eth.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (isNetworkAvailable()) {
                        if (!isETH) {
                            getETHAmount()
                        }
                    } else {
                        val builder = AlertDialog.Builder(this@MainActivity, R.style.Theme_AppCompat_Dialog)
                        builder.setTitle("Internet Required")
                        builder.setMessage("The app requires connection to internet to create a new wallet.")
                        builder.setPositiveButton(R.string.ok) { dialog, which ->
                        }
                        builder.setCancelable(false)
                        builder.show()
                    }
                }
            })

            // Refresh hides itself and shows the spinner, then reloads whichever asset isETH
            // names. The load brings the button back when its chain ends or fails.
            button_refresh.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (isNetworkAvailable()) {
                        loading_circle.visibility = ProgressBar.VISIBLE
                        button_refresh.visibility = Button.GONE
                        if (isETH) {
                            getETHAmount()
                        } else {
                            getPHMAmount()
                        }
                    } else {
                        val builder = AlertDialog.Builder(this@MainActivity, R.style.Theme_AppCompat_Dialog)
                        builder.setTitle("Internet Required")
                        builder.setMessage("The app requires connection to internet to create a new wallet.")
                        builder.setPositiveButton(R.string.ok) { dialog, which ->
                        }
                        builder.setCancelable(false)
                        builder.show()
                    }
                }
            })

            // Receive and info open without a network check and only pass the address on.
            button_receive.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent(this@MainActivity, ReceiveActivity::class.java)
                    intent.putExtra("address", theAddress)
                    startActivity(intent)
                }
            })

            button_send.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // isPending blocks sending while a stored transaction is unsettled. Otherwise,
                    // the send screen opened matches the asset on screen.
                    if (isPending) {
                        Toast.makeText(this@MainActivity, "Transaction in progress...", Toast.LENGTH_SHORT)
                            .show()
                    } else {
                        if (isNetworkAvailable()) {
                            if (isETH) {
                                val intent = Intent(this@MainActivity, SendETHActivity::class.java)
                                intent.putExtra("address", theAddress)
                                startActivity(intent)
                            } else {
                                val intent = Intent(this@MainActivity, SendActivity::class.java)
                                intent.putExtra("address", theAddress)
                                startActivity(intent)
                            }
                        } else {
                            val builder = AlertDialog.Builder(this@MainActivity, R.style.Theme_AppCompat_Dialog)
                            builder.setTitle("Internet Required")
                            builder.setMessage("The app requires connection to internet to create a new wallet.")
                            builder.setPositiveButton(R.string.ok) { dialog, which ->
                            }
                            builder.setCancelable(false)
                            builder.show()
                        }
                    }
                }
            })

            button_info.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent(this@MainActivity, InfoActivity::class.java)
                    intent.putExtra("address", theAddress)
                    startActivity(intent)
                }
            })

            // Opens PinActivity with screen "main", a different value from the "start" sent to
            // PrivateActivity above.
            button_private_enter.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent(this@MainActivity, PinActivity::class.java)
                    intent.putExtra("screen", "main")
                    intent.putExtra("address", theAddress)
                    startActivity(intent)
                }
            })


            // The screen always opens on PHM. isETH starts false and getPHMAmount sets it false
            // again.
            getPHMAmount()
        } else {
            // Offline at launch: no observers, client or buttons are set up, and OK closes the
            // activity.
            val builder = AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog)
            builder.setTitle("Internet Required")
            builder.setMessage("The app requires connection to internet to create a new wallet.")
            builder.setPositiveButton(R.string.ok) { dialog, which ->
                finish()
            }
            builder.setCancelable(false)
            builder.show()
        }
    }

    /**
     * Resets the view to the PHM state, then chains three requests: the token's balanceOf from the
     * node, the price, and getPHMTransactions. Refresh stays hidden until an error branch or the
     * end of getPHMTransactions shows it again.
     */
    @SuppressLint("SetTextI18n")
    fun getPHMAmount () {
        loading_circle.visibility = ProgressBar.VISIBLE
        button_refresh.visibility = Button.GONE

        image_wallet.setImageResource(R.drawable.phm_coin)
        // The active asset's button takes the primary colour and the other one dark blue.
        // getETHAmount does the reverse.
        button_phm.setBackgroundColor(this@MainActivity.resources.getColor(R.color.colorPrimary))
        button_eth.setBackgroundColor(this@MainActivity.resources.getColor(R.color.colorDarkBlue))

        // INVISIBLE keeps the list's space but hides rows left from the previous load until the
        // new adapter has results.
        list_transactions.visibility = View.INVISIBLE

        text_no_transactions.visibility = View.VISIBLE
        // The balance and USD fields are reset to zero and the list area shows the loading text,
        // so a failed load leaves zeros rather than the other asset's figures.
        text_no_transactions.text = getString(R.string.transactions_loading)
        text_usd_value.text = getString(R.string.usd_zero)
        text_balance.text = "0"
        text_symbol.text = getString(R.string.phm)
        var balanceUsd : Double = 0.0
        var myPHMTotal = 0.0
        // Set before any request, so refresh and send act on PHM at once, even if this load then
        // fails.
        isETH = false
        // The token wrapper is rebuilt on every PHM load, using the web3j client built in onCreate
        // and credentials made from the wallet address.
        val credentials: Credentials = Credentials.create(theAddress)
        phmToken = TokenPHM.load("0xatv314z609u01x2OV7v3f13S1n4W97ukJF9729an", web3, credentials,
            BigInteger.valueOf(11500000000), BigInteger.valueOf(60000))
        // The node's reply arrives off the main thread. The balance text is set on the main thread
        // before the price request is queued; a failed reply shows as a toast.
        phmToken.balanceOf(theAddress).sendAsync().whenComplete { theBalance, error -> runOnUiThread {
            if (error != null) {
                Toast.makeText(this@MainActivity, error.toString(), Toast.LENGTH_SHORT).show()
                loading_circle.visibility = ProgressBar.GONE
                button_refresh.visibility = Button.VISIBLE
                return@runOnUiThread
            }
            // The raw token amount is divided by 100 before formatting, so a raw 12345 is shown as
            // 123.45 through the phm_balance pattern.
            text_balance.text = String.format(getString(R.string.phm_balance),
                theBalance.toDouble() / 100)
            RetrofitClientPHM.client.getExchangeRate().enqueue(object : Callback<JsonObject> {
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    Toast.makeText(this@MainActivity, t.toString(), Toast.LENGTH_SHORT).show()
                    loading_circle.visibility = ProgressBar.GONE
                    button_refresh.visibility = Button.VISIBLE
                }
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    // An error status such as rate limiting has no body and is shown as a failure.
                    val body = response.body() ?: return onFailure(call, HttpException(response))
                    // The price is read from market_data.current_price.usd. Each step of that path
                    // must be present and be an object, or the Gson getters throw.
                    balanceUsd = body["market_data"].asJsonObject["current_price"].asJsonObject["usd"].toString().toDouble()
                    // Total in USD = price × raw balance / 100. With a price of 0.02 and a raw
                    // balance of 12345, that is 0.02 × 12345 / 100 = 2.469.
                    myPHMTotal = (balanceUsd * theBalance.toDouble()) / 100
                    // Totals above 1 use phm_value_small and all others use phm_value_big. Both
                    // patterns get the total and the unit price, in that order.
                    if (myPHMTotal > 1) {
                        text_usd_value.text = String.format(getString(R.string.phm_value_small),
                            myPHMTotal, balanceUsd)
                    } else {
                        text_usd_value.text = String.format(getString(R.string.phm_value_big),
                            myPHMTotal, balanceUsd)
                    }
                    // Transactions load only after a price response arrives. When the price request
                    // fails, the "loading" text stays and refresh comes back to try again.
                    getPHMTransactions()
                }
            })
        } }
    }

    /**
     * Attaches a fresh adapter over an empty list before the request, so rows from an earlier load
     * of either asset disappear at once. The response then fills this adapter through
     * updateTransactions.
     */
    private fun getPHMTransactions() {
        transactionsAdapterPHM = TransactionsAdapterPHM(emptyList(), this, theAddress)
        list_transactions.layoutManager = LinearLayoutManager(
            this,
            RecyclerView.VERTICAL,
            false
        )
        list_transactions.adapter = transactionsAdapterPHM

        val client = RetrofitClient.client
        // Transfers are requested by the same contract address used for the token wrapper together
        // with the wallet address.
        client.getPHTTransaction("0xatv314z609u01x2OV7v3f13S1n4W97ukJF9729an", theAddress)
            .enqueue(object : Callback<TransactionResponse> {
                override fun onFailure(call: Call<TransactionResponse>, t: Throwable) {
                    Toast.makeText(this@MainActivity, t.toString(), Toast.LENGTH_SHORT).show()
                    loading_circle.visibility = ProgressBar.GONE
                    button_refresh.visibility = Button.VISIBLE
                }
                override fun onResponse(
                    call: Call<TransactionResponse>,
                    response: Response<TransactionResponse>
                ) {
                    // A missing body or a null result goes to onFailure, so the user sees the HTTP
                    // error and refresh comes back.
                    val result = response.body()?.result ?: return onFailure(call, HttpException(response))
                    // With no transfers, the list stays invisible and the loading text becomes the
                    // no-transactions text. The empty list is still handed to the adapter.
                    if (result.isNotEmpty()) {
                        text_no_transactions.visibility = View.GONE
                        list_transactions.visibility = View.VISIBLE
                    } else {
                        text_no_transactions.text = getString(R.string.no_transactions)
                    }
                    transactionsAdapterPHM.updateTransactions(result.toList())
                    // The spinner is hidden and refresh re-enabled once transactions arrive, as on
                    // a failure.
                    loading_circle.visibility = ProgressBar.GONE
                    button_refresh.visibility = Button.VISIBLE
                }
            })
    }

    /**
     * The same three-step chain as getPHMAmount, for ether: the balance comes from eth_getBalance
     * at the latest block, then the ETH price, then getETHTransactions.
     */
    @SuppressLint("SetTextI18n")
    fun getETHAmount () {
        loading_circle.visibility = ProgressBar.VISIBLE
        button_refresh.visibility = Button.GONE

        image_wallet.setImageResource(R.drawable.eth)
        button_eth.setBackgroundColor(this@MainActivity.resources.getColor(R.color.colorPrimary))
        button_phm.setBackgroundColor(this@MainActivity.resources.getColor(R.color.colorDarkBlue))

        list_transactions.visibility = View.INVISIBLE
        text_no_transactions.visibility = View.VISIBLE
        text_no_transactions.text = getString(R.string.transactions_loading)
        text_usd_value.text = getString(R.string.usd_zero)
        text_balance.text = "0"
        text_symbol.text = getString(R.string.eth)
        // Set before the balance arrives, so refresh and send switch to ether at once.
        isETH = true
        // The node's reply arrives off the main thread. A failed reply, or one carrying the node's
        // error, shows as a toast.
        web3!!.ethGetBalance(
            theAddress,
            DefaultBlockParameterName.LATEST).sendAsync().whenComplete { reply, error -> runOnUiThread {
            if (error != null || reply.hasError()) {
                Toast.makeText(this@MainActivity, error?.toString() ?: reply.error.message, Toast.LENGTH_SHORT).show()
                loading_circle.visibility = ProgressBar.GONE
                button_refresh.visibility = Button.VISIBLE
                return@runOnUiThread
            }
            // balanceWei and balanceInEther are kept in fields so the price callback below can
            // read the values from this reply.
            balanceWei = reply
            // fromWei divides by 10^18, so a balance of 1500000000000000000 wei becomes 1.5 ether.
            balanceInEther = Convert.fromWei(balanceWei.balance.toString(), Convert.Unit.ETHER)
            var balanceUsd = 0.0
            text_balance.text = String.format(getString(R.string.eth_balance), balanceInEther)
            // The price response's result.ethusd is used twice: multiplied by the ether balance
            // for the total, and shown as the unit price.
            RetrofitClient.client.getETHprice().enqueue(object : Callback<JsonObject?> {
                override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                    Toast.makeText(this@MainActivity, t.toString(), Toast.LENGTH_SHORT).show()
                    loading_circle.visibility = ProgressBar.GONE
                    button_refresh.visibility = Button.VISIBLE
                }

                override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                    if (response.isSuccessful) {
                        // A successful status with no body returns here and leaves the spinner and
                        // hidden refresh as they are.
                        if (response.body() == null) {
                            return
                        }
                        // With ethusd at 2000 and a balance of 1.5 ether, balanceUsd is 2000 × 1.5
                        // = 3000.
                        balanceUsd = response.body()!!["result"].asJsonObject["ethusd"].asDouble * balanceInEther.toDouble()
                        text_usd_value.text = String.format(getString(R.string.eth_value),
                            balanceUsd,
                            response.body()!!["result"].asJsonObject["ethusd"].asDouble)
                        getETHTransactions()
                    } else {
                        // On a non-2xx price response, transactions are not requested, but the text
                        // switches to "no transactions" and refresh comes back.
                        text_no_transactions.text = getString(R.string.no_transactions)
                        loading_circle.visibility = ProgressBar.GONE
                        button_refresh.visibility = Button.VISIBLE
                    }
                }
            })
        } }
    }

    /**
     * Works like getPHMTransactions, but with the ether adapter and a request that takes only the
     * wallet address. Failures and empty results are handled the same way.
     */
    private fun getETHTransactions() {
        transactionsAdapterETH = TransactionsAdapterETH(emptyList(), this, theAddress)
        list_transactions.layoutManager = LinearLayoutManager(
            this,
            RecyclerView.VERTICAL,
            false
        )
        list_transactions.adapter = transactionsAdapterETH

        val client = RetrofitClient.client
        client.getLimitETHTransaction(theAddress).enqueue(object : Callback<TransactionResponse> {
            override fun onFailure(call: Call<TransactionResponse>, t: Throwable) {
                Toast.makeText(this@MainActivity, t.toString(), Toast.LENGTH_SHORT).show()
                loading_circle.visibility = ProgressBar.GONE
                button_refresh.visibility = Button.VISIBLE
            }

            override fun onResponse(
                call: Call<TransactionResponse>,
                response: Response<TransactionResponse>
            ) {
                val result = response.body()?.result ?: return onFailure(call, HttpException(response))
                if (result.isNotEmpty()) {
                    text_no_transactions.visibility = View.GONE
                    list_transactions.visibility = View.VISIBLE
                } else {
                    text_no_transactions.text = getString(R.string.no_transactions)
                }
                transactionsAdapterETH.updateTransactions(result.toList())
                loading_circle.visibility = ProgressBar.GONE
                button_refresh.visibility = Button.VISIBLE
            }
        })

    }

    /**
     * Runs on every return to this screen, including after a send screen has stored its hash. A
     * stored value other than "no" marks a pending transaction: the banner shows, sending is
     * blocked and a poll starts.
     */
    override fun onResume() {
        super.onResume()
        // The default "no" also covers a hash that was never stored. The poll writes "no" back
        // once the transaction settles.
        val transaction = sharedPref!!.getString("transaction", "no")
        if (transaction != "no") {
            text_pending_tx.visibility = TextView.VISIBLE
            isPending = true
            // Tapping the banner opens the hash in a browser, formatted into the ether_scan_url
            // pattern as its one argument.
            text_pending_tx.setOnClickListener {
                val url = getString(R.string.ether_scan_url)
                val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(String.format(url,
                    transaction)))
                val extras = Bundle()
                // "new_window" travels as a boolean intent extra. What the receiving browser does
                // with it is up to the browser.
                extras.putBoolean("new_window", true)
                viewIntent.putExtras(extras)
                it.context.startActivity(viewIntent)
            }
            // Poll the pending transaction's status every 30 seconds until it succeeds or fails
            timer = java.util.Timer("timer", false)
            // A new Timer is created on every onResume while a transaction is stored, and onPause
            // cancels it. The task stops when it sees status "1" or "0"; other statuses keep it
            // polling.
            timer!!.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    // task keeps a handle to this TimerTask so the inner callback, which runs
                    // later on the main thread, can cancel it.
                    val task = this
                    // The timer thread only posts to the main thread. The request and the view
                    // updates after it run there and in Retrofit's main-thread callbacks.
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            val client = RetrofitClient.client
                            // A failed request only shows a toast and leaves the timer running, so
                            // the next tick tries again.
                            client.getTransactionState(transaction!!).enqueue(object : Callback<JsonObject> {
                                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                                    Toast.makeText(this@MainActivity, t.toString(), Toast.LENGTH_SHORT).show()
                                }
                                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                                    // The status is a JSON string, and toString() keeps its
                                    // quotes. Stripping them lets it compare against "1" and "0".
                                    // An error status has no body and waits for the next poll.
                                    val theReceiptStatus = (response.body() ?: return)["result"].asJsonObject["status"].toString().replace(
                                        "\"", "")
                                    // Status "1" and status "0" both clear the stored hash, hide
                                    // the banner, lift the send block, cancel the task and reload
                                    // the asset on screen. "0" also tells the user the transaction
                                    // failed. Any other status leaves everything as it is for the
                                    // next tick.
                                    if (theReceiptStatus == "1") {
                                        sharedPref!!.edit {
                                            putString("transaction", "no")
                                        }
                                        text_pending_tx.visibility = TextView.GONE
                                        isPending = false
                                        task.cancel()
                                        if (isETH) {
                                            getETHAmount()
                                        } else {
                                            getPHMAmount()
                                        }
                                    } else if (theReceiptStatus == "0"){
                                        sharedPref!!.edit {
                                            putString("transaction", "no")
                                        }
                                        text_pending_tx.visibility = TextView.GONE
                                        isPending = false
                                        task.cancel()
                                        Toast.makeText(this@MainActivity, "Transaction Failed, try again", Toast.LENGTH_SHORT).show()
                                        if (isETH) {
                                            getETHAmount()
                                        } else {
                                            getPHMAmount()
                                        }
                                    }
                                }
                            })
                        }
                    })
                }
            }, 0, 30L * 1000)
        } else {
            text_pending_tx.visibility = TextView.GONE
        }
    }

    /**
     * Cancelling the Timer stops its thread and every task on it. onResume makes a new one if a
     * hash is still stored.
     */
    override fun onPause() {
        super.onPause()
        timer?.cancel()
    }

    /**
     * web3 is null-checked here because it is built only on the online path of onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        web3?.shutdown()
        stopKoin()
    }

    /**
     * Back needs two presses within 2000 ms. backPressedTime starts at 100, so the first press
     * always exceeds 2000, stores the time and only shows the exit toast. A press 1500 ms later
     * then exits, while one 2500 ms later shows the toast again.
     */
    override fun onBackPressed() {
        if (System.currentTimeMillis() - backPressedTime > 2000) {
            backPressedTime = System.currentTimeMillis()
            Toast.makeText(this, R.string.exit, Toast.LENGTH_SHORT).show()
        } else {
            super.onBackPressed()
            // On exit, the web3j client and Koin are released here as well as in onDestroy.
            web3!!.shutdown()
            stopKoin()
        }
    }
}
