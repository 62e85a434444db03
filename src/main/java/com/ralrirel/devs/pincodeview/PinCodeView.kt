package com.ralrirel.devs.pincodeview

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatTextView
import com.ralrirel.devs.pincodeview.core.Listeners

/**
 * PIN input: takes digit and delete key events, shows one dot for each digit typed, and hands the
 * PIN to the entered listener once all PIN_LENGTH digits are in.
 */
class PinCodeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    private val pin = StringBuilder()
    private var pinEnteredListener: Listeners.PinEnteredListener? = null
    private var pinReEnterListener: Listeners.PinReEnterListener? = null
    private var pinMismatchListener: Listeners.PinMismatchListener? = null

    init {
        isFocusable = true
        isFocusableInTouchMode = true
    }

    fun setPinEnteredListener(listener: Listeners.PinEnteredListener) {
        pinEnteredListener = listener
    }

    fun setPinReEnterListener(listener: Listeners.PinReEnterListener) {
        pinReEnterListener = listener
    }

    fun setPinMismatchListener(listener: Listeners.PinMismatchListener) {
        pinMismatchListener = listener
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> if (pin.length < PIN_LENGTH) {
                pin.append(keyCode - KeyEvent.KEYCODE_0)
                showPin()
                if (pin.length == PIN_LENGTH) pinEnteredListener?.onPinEntered(pin.toString())
            }
            KeyEvent.KEYCODE_DEL -> if (pin.isNotEmpty()) {
                pin.setLength(pin.length - 1)
                showPin()
            }
            else -> return super.onKeyDown(keyCode, event)
        }
        return true
    }

    fun clear() {
        pin.setLength(0)
        showPin()
    }

    /** Empties the view for a fresh attempt, as after a wrong or mismatched PIN. */
    fun reset() = clear()

    private fun showPin() {
        text = "●".repeat(pin.length)
    }

    companion object {
        const val PIN_LENGTH = 4
    }
}
