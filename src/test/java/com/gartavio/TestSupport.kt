package com.gartavio

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.gartavio.service.AESUtils
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Seeded in stubs/resources/chain-ledger.json: 1.5 ETH and 12345.00 PHM. */
const val KEY_A = "0x1111111111111111111111111111111111111111111111111111111111111111"
const val ADDRESS_A = "0x19e7e376e7c213b7e7e7e46cc70a5dd086daff2a"
/** Seeded with 0.01 ETH and 1.00 PHM. */
const val ADDRESS_B = "0x1563915e194d8cfba1943570603f7606a3115508"

fun prefs(): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences("com.phmwallet.prefs", Context.MODE_PRIVATE)

/** A wallet as the app leaves it after import and PIN: key, PIN and backup flag stored. */
fun storeWallet(key: String = KEY_A, pin: String = "1234") {
    prefs().edit().putString("two", AESUtils.encrypt(key)).putString("one", AESUtils.encrypt(pin)).putString("three", "yes").commit()
}

/** Runs the main looper until the condition holds: answers from the servers arrive on other threads first. */
fun idleUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("condition not reached in $timeoutMillis ms")
        Thread.sleep(10)
    }
}
