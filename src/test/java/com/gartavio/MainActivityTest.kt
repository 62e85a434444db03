/*
 * Tests the wallet home screen against the ChainServer stub and the Firebase database. setUp
 * starts the stub, stores a wallet and seeds the options, wallets and stats nodes. Each test then
 * opens MainActivity for an address and counts the load as done once the refresh button is
 * visible. Helpers read texts and lay the transaction list out by hand so its rows can be read.
 * tearDown destroys the activity and stops Koin, so every test starts with a fresh container.
 */
package com.gartavio

import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gartavio.models.TransactionItem
import com.gartavio.views.MainActivity
import com.gartavio.views.PrivateActivity
import com.gartavio.views.SendActivity
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.Gson
import io.jaldazo.kit.customview.ScaleButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.ChainServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setUp overwrites every node the tests read, so writes from an earlier test do not carry
     * over.
     */
    private val database = FirebaseDatabase.getInstance().reference
    private var controller: ActivityController<MainActivity>? = null

    @Before
    fun setUp() {
        ChainServer.start()
        storeWallet()
        database.child("options").setValue(mapOf("version" to "1.2", "maintenance" to false))
        database.child("wallets").setValue(null)
        database.child("stats").child("createdWallets").setValue(0)
    }

    @After
    fun tearDown() {
        // The ?. chain lets tests that never opened a screen tear down too;
        // newAddressIsRegisteredOnce also calls this mid-test to close its first screen.
        controller?.pause()?.stop()?.destroy()
        // Koin's global context outlives each test's application, so it is stopped here before the
        // next app starts it again.
        stopKoin()
    }

    private fun open(address: String = ADDRESS_A): MainActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("address", address)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return controller!!.get().also { loaded(it) }
    }

    /**
     * Tests call this again after each button press that reloads data, before reading the new
     * values.
     */
    private fun loaded(activity: MainActivity) = idleUntil { activity.findViewById<View>(R.id.button_refresh).visibility == View.VISIBLE }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.rows(): List<List<String>> {
        val list = findViewById<RecyclerView>(R.id.list_transactions)
        // The list is measured and laid out at a fixed 480x2000 so the adapter binds rows; 2000 px
        // is enough for the few rows these tests produce.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 2000)
        return (0 until list.childCount).map { i ->
            val row = list.getChildAt(i)
            // Each row is read as five texts, in this order: title, amount, wallet, date and hash.
            listOf(R.id.text_amount_title, R.id.text_amount, R.id.text_wallet, R.id.text_date, R.id.text_hash).map { row.findViewById<TextView>(it).text.toString() }
        }
    }

    @Test
    fun showsPhmBalanceValueAndTransfers() {
        val activity = open()
        assertEquals("12345.00", activity.text(R.id.text_balance))
        assertEquals("PHM", activity.text(R.id.text_symbol))
        // 12345 PHM at $0.05 is $617.25, and the unit price is shown with six decimals.
        assertEquals("$617.25 (1 PHM = $0.050000)", activity.text(R.id.text_usd_value))
        val rows = activity.rows()
        assertEquals(2, rows.size)
        assertEquals(listOf("Amount sent", "-25.50 PHM", "To: $ADDRESS_B"), rows[0].take(3))
        assertEquals(listOf("Amount received", "+500.00 PHM", "From: $ADDRESS_B"), rows[1].take(3))
        // Only the date is fixed; the time is matched by pattern because it depends on the default
        // time zone.
        assertTrue(rows[0][3].matches(Regex("2020-09-13 \\d\\d:\\d\\d:\\d\\d [AP]M")))
        val hash = ChainServer.ledger.tokenTransfersOf(ADDRESS_A).last().hash
        assertEquals("Hash: $hash", rows[0][4])

        activity.findViewById<RecyclerView>(R.id.list_transactions).getChildAt(0).performClick()
        // Tapping a row opens the etherscan page for that transaction's hash.
        assertEquals("https://etherscan.io/tx/$hash", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun otherTokenTransfersAreLeftOut() {
        val activity = open()
        val row = """{"contractAddress":"%s","from":"$ADDRESS_B","to":"$ADDRESS_A","value":"700","timeStamp":"","hash":"0x1"}"""
        // The same JSON is filled with two contract addresses, and only the one equal to the
        // ledger's token address may be shown. Its value of 700 must appear as +7.00, so the token
        // amount is shifted by two decimal places.
        activity.transactionsAdapterPHM.updateTransactions(listOf("0xother", ChainServer.ledger.tokenAddress).map { Gson().fromJson(row.format(it), TransactionItem::class.java) })
        assertEquals(listOf("+7.00 PHM"), activity.rows().map { it[1] })
    }

    @Test
    fun ethButtonShowsEthAndPhmSwitchesBack() {
        val activity = open()
        activity.findViewById<ScaleButton>(R.id.button_eth).performClick()
        loaded(activity)
        assertEquals("1.50000000", activity.text(R.id.text_balance))
        assertEquals("ETH", activity.text(R.id.text_symbol))
        // 1.5 ETH at $2000 is $3000.00.
        assertEquals("$3000.00 (1 ETH = $2000.00)", activity.text(R.id.text_usd_value))
        val rows = activity.rows()
        assertEquals(2, rows.size)
        // the token transfer sent shows the fee it paid: 51000 gas at 20 gwei
        assertEquals(listOf("Transaction fee", "-0.00102000 ETH", "Token transfer"), rows[0].take(3))
        // Received ETH shows as +0.5 without padding, unlike the eight-place fee above.
        assertEquals(listOf("Amount received", "+0.5 ETH", "From: $ADDRESS_B"), rows[1].take(3))

        activity.findViewById<ScaleButton>(R.id.button_phm).performClick()
        loaded(activity)
        assertEquals("12345.00", activity.text(R.id.text_balance))
        assertEquals("PHM", activity.text(R.id.text_symbol))
    }

    @Test
    fun refreshReloadsTheAssetShown() {
        val activity = open()
        activity.findViewById<ScaleButton>(R.id.button_eth).performClick()
        loaded(activity)
        // The price changes only after the first load, so $3750.00, which is 1.5 × 2500, shows
        // that refresh fetched again and kept ETH selected.
        ChainServer.ledger.ethUsd = 2500.0
        activity.findViewById<ScaleButton>(R.id.button_refresh).performClick()
        loaded(activity)
        assertEquals("ETH", activity.text(R.id.text_symbol))
        assertEquals("$3750.00 (1 ETH = $2500.00)", activity.text(R.id.text_usd_value))
    }

    @Test
    fun priceErrorToastsAndRefreshTriesAgain() {
        ChainServer.ledger.coinId = "unknown"
        val activity = open()
        // With the coin id unknown, the price request's HTTP 404 error reaches the user as a
        // toast.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("HTTP 404"))
        // The stub is started again before the refresh, so the retry gets a price.
        ChainServer.start()
        activity.findViewById<ScaleButton>(R.id.button_refresh).performClick()
        loaded(activity)
        assertEquals("$617.25 (1 PHM = $0.050000)", activity.text(R.id.text_usd_value))
    }

    @Test
    fun emptyHistoryShowsNoTransactions() {
        // An address with no history must give a zero balance and show the no-transactions text.
        val activity = open("0x5cbdd86a2fa8dc4bddd8a8f69dba48572eec07fb")
        assertEquals("0.00", activity.text(R.id.text_balance))
        assertEquals("no transactions", activity.text(R.id.text_no_transactions))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.text_no_transactions).visibility)
    }

    @Test
    fun otherVersionAsksForUpdate() {
        // Setting version to 1.3, unlike the 1.2 seeded in setUp, must bring up the update dialog.
        database.child("options").child("version").setValue("1.3")
        open()
        assertTrue(latestDialogTexts().contains("Update Required"))
    }

    @Test
    fun maintenanceShowsItsDialog() {
        database.child("options").child("maintenance").setValue(true)
        open()
        assertTrue(latestDialogTexts().contains("Under Maintenance"))
    }

    @Test
    fun currentVersionShowsNoDialog() {
        open()
        // An empty list means no dialog was shown at all.
        assertEquals(emptyList<String>(), latestDialogTexts())
    }

    @Test
    fun newAddressIsRegisteredOnce() {
        open()
        // The first open must write the address under wallets and raise createdWallets from 0 to
        // 1.
        idleUntil { database.child("stats").child("createdWallets").value() == 1L }
        assertEquals(ADDRESS_A, database.child("wallets").child(ADDRESS_A).value())
        // Closes the first screen and stops Koin, so the second open is a new screen for the same
        // address.
        tearDown()
        open()
        // No event marks that nothing more was written, so the check that the count stayed at 1
        // comes after a 100 ms wait and a looper drain.
        Thread.sleep(100)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(1L, database.child("stats").child("createdWallets").value())
    }

    @Test
    fun pendingTransactionBlocksSendUntilConfirmed() {
        val hash = sendFromA()
        // A hash stored under transaction makes the screen poll it. Once the transaction is
        // confirmed, the value becomes no, the label hides and Send opens SendActivity.
        prefs().edit().putString("transaction", hash).commit()
        val activity = open()
        idleUntil { prefs().getString("transaction", null) == "no" }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.text_pending_tx).visibility)
        loaded(activity)
        activity.findViewById<ScaleButton>(R.id.button_send).performClick()
        assertEquals(SendActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun pendingTransactionShowsLabelAndOnlyToasts() {
        // An unknown hash never confirms, so the label stays shown, Send only toasts, and tapping
        // the label opens its etherscan page.
        prefs().edit().putString("transaction", "0xunknown").commit()
        val activity = open()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.text_pending_tx).visibility)
        activity.findViewById<ScaleButton>(R.id.button_send).performClick()
        assertEquals("Transaction in progress...", ShadowToast.getTextOfLatestToast())
        activity.findViewById<View>(R.id.text_pending_tx).performClick()
        assertEquals("https://etherscan.io/tx/0xunknown", shadowOf(activity).nextStartedActivity.dataString)
        // polling stops while the screen is paused, so resuming leaves one timer
        controller!!.pause().resume()
        // Threads named timer are counted across the whole JVM, and exactly one must remain after
        // the pause and resume.
        idleUntil { Thread.getAllStackTraces().keys.count { it.name == "timer" } == 1 }
    }

    @Test
    fun failedTransactionToastsAndClears() {
        // Sending 100 ether, far more than the wallet's 1.5 ETH, gives a failed transaction; the
        // screen must toast and reset the stored value to no.
        prefs().edit().putString("transaction", sendFromA(valueWei = "100000000000000000000")).commit()
        val activity = open()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Transaction Failed, try again" }
        assertEquals("no", prefs().getString("transaction", null))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.text_pending_tx).visibility)
    }

    @Test
    fun missingBackupOpensPrivateActivity() {
        // Removing the three key alone must send the user to PrivateActivity, with its screen
        // extra set to start.
        prefs().edit().remove("three").commit()
        val activity = open()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(PrivateActivity::class.java.name, next.component!!.className)
        assertEquals("start", next.getStringExtra("screen"))
    }

    @Test
    fun withoutNetworkAsksForInternet() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("address", ADDRESS_A)
        // The activity is built directly and not through open, because open waits for the refresh
        // button, and here only the Internet Required dialog is expected.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        assertTrue(latestDialogTexts().contains("Internet Required"))
    }
}
