/*
 * Tests the token send screen against the stub chain server: balance and fee display, input
 * validation order, the confirm dialog, the sent transaction as it appears on the ledger, and the
 * gas settings card. Each test stores a wallet and starts the server in `setUp`, then uses `open`,
 * which waits until fee, balance and ETH balance have all loaded from the node. `send` fills the
 * address and amount fields and clicks send; `error` reads a field's error text. Token balances on
 * the ledger are counted in hundredths, so 12345.00 shown is 1,234,500 there.
 */
package com.gartavio

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.gartavio.views.MainActivity
import com.gartavio.views.SendActivity
import io.jaldazo.kit.customview.ScaleButton
import java.math.BigInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.ChainServer

@RunWith(RobolectricTestRunner::class)
class SendActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        ChainServer.start()
        withCamera()
        // A wallet must be stored before the send screen can sign.
        storeWallet()
    }

    @After
    fun tearDown() {
        // Stops the global Koin context so the next test's application can start one again.
        stopKoin()
    }

    private fun open(address: String = ADDRESS_A): SendActivity {
        val intent = Intent(app, SendActivity::class.java).putExtra("address", address)
        val activity = Robolectric.buildActivity(SendActivity::class.java, intent).setup().get()
        // Loading finishes only once the fee is shown, the balance is no longer its placeholder,
        // and myETHBalance equals the ledger's wei divided by 1e18.
        idleUntil {
            activity.text(R.id.text_fee).isNotEmpty() && activity.text(R.id.text_available_balance) != "Loading balance…" &&
                activity.myETHBalance == ChainServer.ledger.ethBalance(address).toDouble() / 1e18
        }
        return activity
    }

    private fun SendActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun SendActivity.send(address: String, amount: String) {
        findViewById<EditText>(R.id.text_enter_address).setText(address)
        findViewById<EditText>(R.id.text_amount).setText(amount)
        findViewById<ScaleButton>(R.id.button_send).performClick()
    }

    private fun SendActivity.error(id: Int) = findViewById<EditText>(id).error?.toString()

    @Test
    fun sendsTokensThroughTheNodeAndTheWalletSeesThemArrive() {
        val activity = open()
        assertEquals("Available: 12345.00 PHM", activity.text(R.id.text_available_balance))
        // 20 gwei x 60000 gas = 0.0012 ETH, at 2000 USD per ETH
        assertEquals("Fee: 0.00120000 ETH ($2.40)", activity.text(R.id.text_fee))
        assertTrue(activity.findViewById<ScaleButton>(R.id.button_send).isEnabled)

        activity.send(ADDRESS_B, "5.5")
        // The dialog body states the amount to two decimals, the recipient, and the same fee line.
        assertEquals(listOf("Confirm Transaction", "Send: 5.50 PHT\n\nTo: $ADDRESS_B\n\nFee: 0.00120000 ETH ($2.40)"), latestDialogTexts().take(2))
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)

        idleUntil { activity.isFinishing }
        // The sent transaction's hash is kept in the "transaction" preference.
        val hash = prefs().getString("transaction", null)!!
        // Amounts are in hundredths: 5.5 is 550, so A goes from 1,234,500 to 1,233,950 and B from
        // 100 to 650.
        assertEquals(BigInteger.valueOf(1_233_950), ChainServer.ledger.phmBalance(ADDRESS_A))
        assertEquals(BigInteger.valueOf(650), ChainServer.ledger.phmBalance(ADDRESS_B))
        assertEquals(ADDRESS_A, ChainServer.ledger.transaction(hash)!!.from)

        val wallet = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("address", ADDRESS_A)).setup()
        // The wallet screen sets the preference to "no" and hides the pending row, then shows the
        // new balance: 1,233,950 hundredths displays as 12339.50.
        idleUntil { prefs().getString("transaction", null) == "no" && wallet.get().findViewById<View>(R.id.text_pending_tx).visibility == View.GONE }
        idleUntil { wallet.get().findViewById<TextView>(R.id.text_balance).text.toString() == "12339.50" }
        // The wallet activity is taken through the rest of its lifecycle before the test ends.
        wallet.pause().stop().destroy()
    }

    @Test
    fun maxFillsTheWholeBalance() {
        val activity = open()
        activity.findViewById<ScaleButton>(R.id.button_max).performClick()
        // Max writes the balance as a Double string, so 12345 shows as "12345.0".
        assertEquals("12345.0", activity.text(R.id.text_amount))
    }

    @Test
    fun checksRunInTheirOrder() {
        val activity = open()
        // Each send fixes the cause of the previous error, showing which check runs next.
        activity.send("", "1")
        assertEquals("Enter the recipient's address", activity.error(R.id.text_enter_address))
        activity.send("1563915e", "1")
        assertEquals("The address must start with 0x", activity.error(R.id.text_enter_address))
        activity.send(ADDRESS_B, "")
        assertEquals("Enter an amount above zero", activity.error(R.id.text_amount))
        activity.send(ADDRESS_B, "0")
        assertEquals("Enter an amount above zero", activity.error(R.id.text_amount))
        // A lone dot counts as no amount.
        activity.send(ADDRESS_B, ".")
        assertEquals("Enter an amount above zero", activity.error(R.id.text_amount))
        // The balance is 12345.00, so one hundredth more is already too much.
        activity.send(ADDRESS_B, "12345.01")
        assertEquals("Insufficient balance", activity.error(R.id.text_amount))
        activity.send(ADDRESS_B, "1.234")
        assertEquals("At most two decimals", activity.error(R.id.text_amount))
        // No failing check opens the confirm dialog.
        assertEquals(emptyList<String>(), latestDialogTexts())

        // This address's ETH does not cover the fee, so an otherwise valid send stops at the fee
        // check.
        val empty = open("0x5cbdd86a2fa8dc4bddd8a8f69dba48572eec07fb")
        empty.send(ADDRESS_B, "1")
        assertEquals("Not enough ETH for the network fee", empty.error(R.id.text_amount))
    }

    @Test
    fun wholeAmountsAreSentInHundredths() {
        // A whole amount is shown with two decimals and sent as hundredths: 7 becomes 700, taking
        // B from 100 to 800.
        open().send(ADDRESS_B, "7")
        assertTrue(latestDialogTexts()[1].startsWith("Send: 7.00 PHT"))
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        idleUntil { ChainServer.ledger.phmBalance(ADDRESS_B) == BigInteger.valueOf(800) }
    }

    @Test
    fun nodeErrorIsToldAndSendStaysOff() {
        // the node answers eth_gasPrice with an error
        ChainServer.ledger.gasPrice = BigInteger.valueOf(-1)
        val activity = Robolectric.buildActivity(SendActivity::class.java, Intent(app, SendActivity::class.java).putExtra("address", ADDRESS_A)).setup().get()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Error occurred while getting the gas price, try again later" }
        // Without a gas price the send button stays disabled.
        assertFalse(activity.findViewById<ScaleButton>(R.id.button_send).isEnabled)
    }

    @Test
    fun gasSettingsCard() {
        val activity = open()
        val card = activity.findViewById<View>(R.id.cardview_settings)
        val gas = activity.findViewById<EditText>(R.id.text_gas_price)
        val save = activity.findViewById<ScaleButton>(R.id.button_save)
        activity.findViewById<View>(R.id.button_settings).performClick()
        assertEquals(View.VISIBLE, card.visibility)
        // The card opens with the current price in gwei, 20.
        assertEquals("20", gas.text.toString())

        gas.setText("")
        save.performClick()
        assertEquals("Enter a gas price", gas.error?.toString())

        gas.setText("10")
        save.performClick()
        assertEquals("IMPORTANT", latestDialogTexts().first())
        // Declining the warning restores 20 and leaves the card open.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("20", gas.text.toString())
        assertEquals(View.VISIBLE, card.visibility)

        gas.setText("10")
        save.performClick()
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        // At 10 gwei x 60000 gas the fee is 0.0006 ETH, or $1.20 at 2000 USD per ETH.
        idleUntil { activity.text(R.id.text_fee) == "Fee: 0.00060000 ETH ($1.20)" }
        assertEquals(View.INVISIBLE, card.visibility)
        // estimatedGasPrice is kept in wei: 10 gwei is 10,000,000,000.
        assertEquals(10_000_000_000L, activity.estimatedGasPrice)

        // This second save is checked without pressing the warning again: 30 gwei x 60000 gives
        // 0.0018 ETH, or $3.60.
        gas.setText("30")
        save.performClick()
        idleUntil { activity.text(R.id.text_fee) == "Fee: 0.00180000 ETH ($3.60)" }
        assertEquals(30_000_000_000L, activity.estimatedGasPrice)
    }

    @Test
    fun whyFeeExplainsAndLinks() {
        val activity = open()
        activity.findViewById<View>(R.id.button_why_fee).performClick()
        assertEquals("Why Network Fee?", latestDialogTexts().first())
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE)
        // The dialog's negative button opens the gas explainer page.
        assertEquals("https://kb.myetherwallet.com/en/transactions/what-is-gas", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun cancelSendsNothing() {
        val activity = open()
        activity.send(ADDRESS_B, "1")
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertNull(prefs().getString("transaction", null))
        // After a cancel, nothing is recorded and B keeps its starting 100.
        assertEquals(BigInteger.valueOf(100), ChainServer.ledger.phmBalance(ADDRESS_B))
    }
}
