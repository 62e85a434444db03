/*
 * Tests the ETH send screen against the stub chain server: balance and fee display, gas price
 * rounding, input validation order, the confirm dialog, the signed transfer as it appears on the
 * ledger, and the gas settings card. `open` waits until the fee is shown and a positive ETH
 * balance has loaded. `send` fills the address and ETH amount fields and clicks send. The fee uses
 * 21000 gas, and prices are converted at 2000 USD per ETH.
 */
package com.gartavio

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.gartavio.views.SendETHActivity
import io.jaldazo.kit.customview.ScaleButton
import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.ChainServer

@RunWith(RobolectricTestRunner::class)
class SendETHActivityTest {

    @Before
    fun setUp() {
        ChainServer.start()
        withCamera()
        storeWallet()
    }

    private fun open(): SendETHActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), SendETHActivity::class.java).putExtra("address", ADDRESS_A)
        val activity = Robolectric.buildActivity(SendETHActivity::class.java, intent).setup().get()
        // A positive myETHBalance marks the balance as loaded from the node.
        idleUntil { activity.findViewById<TextView>(R.id.text_fee).text.isNotEmpty() && activity.myETHBalance > 0 }
        return activity
    }

    @Test
    fun showsBalanceAndFeeFromTheNode() {
        val activity = open()
        // The balance is shown with eight decimals.
        assertEquals("Available: 1.50000000 ETH", activity.findViewById<TextView>(R.id.text_available_balance).text.toString())
        // 20 gwei x 21000 gas = 0.00042 ETH, at 2000 USD per ETH
        assertEquals("Fee: 0.00042000 ETH ($0.84)", activity.findViewById<TextView>(R.id.text_fee).text.toString())
        // 12.3 gwei is rounded up: 13 gwei x 21000 gas
        ChainServer.ledger.gasPrice = BigInteger.valueOf(12_300_000_000)
        // 13 gwei x 21000 = 273000 gwei = 0.000273 ETH, which is $0.546 and shows rounded as
        // $0.55.
        assertEquals("Fee: 0.00027300 ETH ($0.55)", open().findViewById<TextView>(R.id.text_fee).text.toString())
    }

    @Test
    fun nodeErrorIsToldAndSendStaysOff() {
        // the node answers eth_gasPrice with an error
        ChainServer.ledger.gasPrice = BigInteger.valueOf(-1)
        val intent = Intent(RuntimeEnvironment.getApplication(), SendETHActivity::class.java).putExtra("address", ADDRESS_A)
        val activity = Robolectric.buildActivity(SendETHActivity::class.java, intent).setup().get()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Error occurred while getting the gas price, try again later" }
        // Without a gas price the send button stays disabled.
        assertFalse(activity.findViewById<ScaleButton>(R.id.button_send).isEnabled)
    }

    private fun SendETHActivity.send(address: String, amount: String) {
        findViewById<EditText>(R.id.text_enter_address).setText(address)
        findViewById<EditText>(R.id.text_amount_eth).setText(amount)
        findViewById<ScaleButton>(R.id.button_send).performClick()
    }

    private fun SendETHActivity.error(id: Int) = findViewById<EditText>(id).error?.toString()

    @Test
    fun sendsASignedTransactionThroughTheExplorer() {
        val activity = open()
        activity.send(ADDRESS_B, "0.5")
        // 0.5 ETH at 2000 is $1000.00, and adding the 0.00042 fee gives a total of 0.50042 ETH, or
        // $1000.84.
        assertEquals("Send: 0.5 ETH (\u2248 $1000.00)\n\nTo: $ADDRESS_B\n\nTransaction Fee: 0.00042000 ETH ($0.84)\n\n\nTotal: 0.50042 ETH (\u2248 $1000.84)",
            latestDialogTexts()[1])
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        idleUntil { activity.isFinishing }
        val tx = ChainServer.ledger.transaction(prefs().getString("transaction", null)!!)!!
        assertEquals(ADDRESS_A, tx.from)
        // B ends at 0.51 ETH, which is 0.5 more than its starting ledger balance.
        assertEquals(BigInteger("510000000000000000"), ChainServer.ledger.ethBalance(ADDRESS_B))
        // 1.5 - 0.5 - 21000 gas x 20 gwei
        assertEquals(BigInteger("999580000000000000"), ChainServer.ledger.ethBalance(ADDRESS_A))
    }

    @Test
    fun maxIsTheBalanceLessTheFee() {
        val activity = open()
        activity.findViewById<ScaleButton>(R.id.button_max).performClick()
        // Max subtracts the fee: 1.5 - 0.00042 = 1.49958, written with eight decimals.
        assertEquals("1.49958000", activity.findViewById<EditText>(R.id.text_amount_eth).text.toString())
    }

    @Test
    fun checksRunInTheirOrder() {
        val activity = open()
        // An address of only spaces counts as empty.
        activity.send(" ", "0.1")
        assertEquals("Enter the recipient's address", activity.error(R.id.text_enter_address))
        activity.send("abc", "0.1")
        assertEquals("The address must start with 0x", activity.error(R.id.text_enter_address))
        activity.send(ADDRESS_B, "0")
        assertEquals("Enter an amount above zero", activity.error(R.id.text_amount_eth))
        activity.send(ADDRESS_B, ".")
        assertEquals("Enter an amount above zero", activity.error(R.id.text_amount_eth))
        // The whole 1.5 balance is rejected because the fee is added to the amount in this check.
        activity.send(ADDRESS_B, "1.5")
        assertEquals("Insufficient balance", activity.error(R.id.text_amount_eth))
        activity.send(ADDRESS_B, "0.123456789")
        // Nine decimals exceed the eight allowed.
        assertEquals("At most eight decimals", activity.error(R.id.text_amount_eth))
        assertEquals(emptyList<String>(), latestDialogTexts())
        activity.send(ADDRESS_B, "0.00000001")
        // 0.00000001 is the smallest amount with eight decimals, and it passes every check.
        assertEquals("Confirm Transaction", latestDialogTexts().first())
    }

    @Test
    fun gasSettingsCardAndWhyFee() {
        val activity = open()
        val card = activity.findViewById<View>(R.id.cardview_eth_settings)
        val gas = activity.findViewById<EditText>(R.id.text_gas_price)
        activity.findViewById<View>(R.id.button_settings_eth).performClick()
        assertEquals(View.VISIBLE, card.visibility)
        gas.setText("")
        activity.findViewById<ScaleButton>(R.id.button_save).performClick()
        assertEquals("Enter a gas price", gas.error?.toString())
        gas.setText("5")
        activity.findViewById<ScaleButton>(R.id.button_save).performClick()
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE)
        // Declining the warning puts the price back to 20.
        assertEquals("20", gas.text.toString())
        gas.setText("5")
        activity.findViewById<ScaleButton>(R.id.button_save).performClick()
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        // At 5 gwei x 21000 gas the fee is 0.000105 ETH, which is $0.21.
        idleUntil { activity.findViewById<TextView>(R.id.text_fee).text.toString() == "Fee: 0.00010500 ETH ($0.21)" }
        assertEquals(5_000_000_000L, activity.estimatedGasPrice)
        assertEquals(View.INVISIBLE, card.visibility)
        gas.setText("30")
        activity.findViewById<ScaleButton>(R.id.button_save).performClick()
        // At 30 gwei the fee is 0.00063 ETH, or $1.26; this save is not followed by a dialog
        // press.
        idleUntil { activity.findViewById<TextView>(R.id.text_fee).text.toString() == "Fee: 0.00063000 ETH ($1.26)" }

        activity.findViewById<View>(R.id.button_why_fee).performClick()
        assertEquals("Why Network Fee?", latestDialogTexts().first())
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE)
        // The dialog's negative button opens the gas explainer page.
        assertEquals("https://kb.myetherwallet.com/en/transactions/what-is-gas", shadowOf(activity).nextStartedActivity.dataString)
    }
}
