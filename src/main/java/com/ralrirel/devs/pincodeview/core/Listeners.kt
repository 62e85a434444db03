package com.ralrirel.devs.pincodeview.core

/**
 * The callbacks a screen registers on PinCodeView.
 */
class Listeners {

    interface PinEnteredListener {
        /** Called with the whole PIN once its last digit is typed. */
        fun onPinEntered(pinCode: String?)
    }

    interface PinReEnterListener {
        fun onPinReEnterStarted()
    }

    interface PinMismatchListener {
        fun onPinMismatch()
    }
}
