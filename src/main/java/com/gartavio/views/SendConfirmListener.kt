/*
 * Turns the confirmed amount into the token's integer unit and hands it to transferPHM(), or shows
 * a no-network dialog instead.
 */
package com.gartavio.views

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.gartavio.R
import io.jaldazo.kit.extension.isNetworkAvailable
import kotlinx.android.synthetic.main.activity_send.*

internal class SendConfirmListener(val listener: SendButtonClickListener, val privateKey: String?) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {

        // The network is checked when yes is tapped, not when the form was validated.
        if (listener.activity.isNetworkAvailable()) {

            var amountToSend = listener.activity.text_amount.text.toString()

            // Convert the two-decimal token amount to its smallest unit
            amountToSend = when {
                // For example, "12.5" and "12.50" both become "1250", while "12." and "12" both
                // become "1200". Longer fractions don't reach here because SendButtonClickListener
                // refuses more than two decimals.
                amountToSend.contains(".") -> {
                    val parts = amountToSend.split(".")
                    when {
                        parts[1].length == 1 -> amountToSend.replace(".", "") + "0"
                        parts[1].length == 2 -> amountToSend.replace(".", "")
                        parts[1].isEmpty() -> amountToSend.replace(".", "") + "00"
                        else -> amountToSend
                    }
                }
                else -> "${amountToSend}00"
            }

            // Passes the gas price in wei that getPrice() last computed.
            listener.activity.transferPHM(
                listener.activity.text_enter_address.text.toString(),
                privateKey!!,
                amountToSend,
                listener.activity.estimatedGasPrice
            )
        } else {
            val dialog = AlertDialog.Builder(listener.activity, R.style.Theme_AppCompat_Dialog)
            dialog.setTitle("Internet Required")
            dialog.setMessage("The app requires connection to internet to create a new wallet.")
            dialog.setPositiveButton(R.string.ok, SendNoNetworkOkListener)
            dialog.setCancelable(false)
            dialog.show()
        }
    }
}
