package com.gartavio

import android.content.Intent
import android.widget.TextView
import com.gartavio.views.SendETHActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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
        idleUntil { activity.findViewById<TextView>(R.id.text_fee).text.isNotEmpty() }
        return activity
    }

    @Test
    fun showsBalanceAndFeeFromTheNode() {
        val activity = open()
        assertEquals("Available: 1.50000000 ETH", activity.findViewById<TextView>(R.id.text_available_balance).text.toString())
        // 20 gwei x 21000 gas = 0.00042 ETH, at 2000 USD per ETH
        assertEquals("Fee: 0.00042000 ETH ($0.84)", activity.findViewById<TextView>(R.id.text_fee).text.toString())
    }
}
