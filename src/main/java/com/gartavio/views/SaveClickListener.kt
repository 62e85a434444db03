/*
 * Validates and saves the gas price typed in SendActivity's settings card. An empty field gets an
 * error and no network brings up a notice dialog. A price below estimatedGwei asks for
 * confirmation, with SaveConfirmListener and SaveCancelListener handling the answer. Otherwise the
 * value is stored at once and getPrice() recomputes the fee.
 */
package com.gartavio.views

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.gartavio.R
import io.jaldazo.kit.extension.isNetworkAvailable
import kotlinx.android.synthetic.main.activity_send.*

internal class SaveClickListener(val activity: SendActivity) : View.OnClickListener {
    override fun onClick(view: View) {

        val gasPrice = activity.text_gas_price.text.toString()

        // A blank field returns early, so the keyboard stays open for the correction.
        if (gasPrice.trim() == "") {
            activity.text_gas_price.error = activity.getString(R.string.required_gas)
            activity.text_gas_price.requestFocus()
            return
        } else if (!activity.isNetworkAvailable()) {
            val dialog = AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog)
            dialog.setTitle("Internet Required")
            dialog.setMessage("The app requires connection to internet to create a new wallet.")
            dialog.setPositiveButton(R.string.ok, SaveNoNetworkOkListener)
            dialog.setCancelable(false)
            dialog.show()
        } else {
            // Compared as whole gwei: with an estimate of 24, entering 20 brings up the warning,
            // while 24 or more is saved at once.
            if (gasPrice.toInt() < activity.estimatedGwei) {
                val dialog = AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog)
                dialog.setTitle("IMPORTANT")
                dialog.setMessage(
                    "Setting the Gas Price to lower than the recommended value " +
                            "might cause the transaction to fail or to take much longer than usual time to complete.\nAre you sure you want to save?"
                )
                dialog.setPositiveButton(android.R.string.yes, SaveConfirmListener(this))
                dialog.setNegativeButton(android.R.string.no, SaveCancelListener(this))
                dialog.show()

            } else {
                activity.estimatedGwei = gasPrice.toInt()
                activity.getPrice()
                activity.cardview_settings.visibility = View.INVISIBLE
            }

        }
        // Reached on every path except the blank one, including while a dialog is still open.
        activity.hideKeyboard(activity.button_save)

    }
}
