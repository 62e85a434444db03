/*
 * Drives a PinCodeView with raw key events under Robolectric and records each PIN its listener
 * reports. The tests check that digits are masked and that delete removes the last digit. They
 * also check that the listener reports at the fourth digit and not again on a fifth. Finally, they
 * check that clear and reset empty the field so a later four-digit entry still reports.
 */
package com.gartavio

import android.view.KeyEvent
import com.ralrirel.devs.pincodeview.PinCodeView
import com.ralrirel.devs.pincodeview.core.Listeners
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PinCodeViewTest {

    /**
     * JUnit builds a fresh test instance per test, so each test starts with an empty list and sees
     * only its own reports.
     */
    private val entered = mutableListOf<String?>()
    private val view = PinCodeView(RuntimeEnvironment.getApplication()).apply {
        setPinEnteredListener(object : Listeners.PinEnteredListener {
            override fun onPinEntered(pinCode: String?) {
                entered.add(pinCode)
            }
        })
    }

    // as PinActivity's pad sends them
    private fun key(code: Int) = view.dispatchKeyEvent(KeyEvent(0, 0, 0, code, 0))

    @Test
    fun takesDigitsAndDeleteThenReportsTheWholePin() {
        key(KeyEvent.KEYCODE_1)
        key(KeyEvent.KEYCODE_9)
        assertEquals("●●", view.text.toString())
        key(KeyEvent.KEYCODE_DEL)
        // Delete drops the 9, so the entered digits are now just 1.
        assertEquals("●", view.text.toString())
        key(KeyEvent.KEYCODE_2)
        key(KeyEvent.KEYCODE_3)
        // Three digits (1, 2, 3) are held, so nothing has been reported yet.
        assertEquals(emptyList<String>(), entered)
        key(KeyEvent.KEYCODE_4)
        // The deleted 9 is absent: the reported PIN is the four digits left in the field, 1, 2, 3,
        // 4.
        assertEquals(listOf("1234"), entered)
        key(KeyEvent.KEYCODE_5)
        // A fifth key after a full PIN adds no second report.
        assertEquals(listOf("1234"), entered)
    }

    @Test
    fun clearAndResetEmptyIt() {
        key(KeyEvent.KEYCODE_1)
        view.clear()
        assertEquals("", view.text.toString())
        key(KeyEvent.KEYCODE_2)
        view.reset()
        assertEquals("", view.text.toString())
        "1234".forEach { key(KeyEvent.KEYCODE_0 + (it - '0')) }
        // Each character becomes KEYCODE_0 plus its digit offset, which relies on digit key codes
        // being consecutive; for example '3' gives KEYCODE_0 + 3. Only this run of four reports,
        // so neither the cleared 1 nor the reset 2 leaked into it.
        assertEquals(listOf("1234"), entered)
    }
}
