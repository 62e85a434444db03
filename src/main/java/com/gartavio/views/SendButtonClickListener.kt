/*
 * Validates SendActivity's send form and, when every check passes, asks for confirmation in a
 * dialog whose yes button runs SendConfirmListener with the decrypted key. The checks read the fee
 * and balances that SendActivity loaded, so the outcome depends on which network replies have
 * arrived.
 */
package com.gartavio.views

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.gartavio.R
import com.gartavio.service.AESUtils
import kotlinx.android.synthetic.main.activity_send.*

internal class SendButtonClickListener(val activity: SendActivity) : View.OnClickListener {
    // Checks run in order: recipient present, recipient starts with 0x, amount a number above zero,
    // ETH covers the fee, PHT covers the amount, at most two decimals. The first failing check sets
    // its error and stops.
    override fun onClick(view: View) {
        // Text that is blank or only spaces counts as a missing address.
        if (activity.text_enter_address.text.toString().trim() == "") {
            activity.text_enter_address.error = activity.getString(R.string.required)
            activity.text_enter_address.requestFocus()
        } else if (!activity.text_enter_address.text.toString().trim().startsWith("0x")) {
            activity.text_enter_address.error = activity.getString(R.string.wrong_address)
            activity.text_enter_address.requestFocus()

        } else if (activity.text_amount.text.toString().isEmpty() || (activity.text_amount.text.toString().toDoubleOrNull() ?: 0.0) <= 0) {
            // Reached for empty text, for text that isn't a number (read as 0.0), and for 0 or
            // less.
            activity.text_amount.requestFocus()
            activity.text_amount.error = activity.getString(R.string.insufficient_amount)
        } else if (activity.estimatedETH > activity.myETHBalance) {
            // Compares the fee at the current gas price with the ETH balance, both in ETH.
            activity.text_amount.requestFocus()
            activity.text_amount.error = activity.getString(R.string.insufficient_balance_eth)
        } else if (activity.text_amount.text.toString().toDouble() > activity.myPHMBalance) {
            // Compared in whole PHT: for example, 12.51 against a balance of 12.5 fails.
            activity.text_amount.requestFocus()
            activity.text_amount.error = activity.getString(R.string.insufficient_balance)
        } else if (activity.text_amount.text.toString().contains(".")) {
            // Counts the digits after the first dot: for example, "3.125" gives 3 and is refused.
            val decimals = activity.text_amount.text.toString().split(".")[1].length

            if (decimals > 2) {
                activity.text_amount.error = activity.getString(R.string.minimum_phm_to_sent)

            } else {
                // This branch builds the same dialog as the whole-number branch below, once the
                // decimals check has passed.
                activity.hideKeyboard(activity.button_send)

                // The key is decrypted now and held by the confirm listener until the user
                // answers.
                val privateKey = AESUtils.decrypt(activity.sharedPref!!.getString("two", "none"))

                // Formatted only for the message, so 3.5 shows as 3.50; SendConfirmListener reads
                // the amount from the field again.
                val amount = String.format("%.2f", activity.text_amount.text.toString().toDouble())
                val address: String = activity.text_enter_address.text.toString()
                val dialog = AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog)

                dialog.setTitle("Confirm Transaction")
                // The fee line repeats text_fee as getPrice() last set it.
                dialog.setMessage("Send: $amount PHT\n\nTo: $address\n\n${activity.text_fee.text}")

                dialog.setPositiveButton(android.R.string.yes, SendConfirmListener(this,privateKey))
                dialog.setNegativeButton(android.R.string.no, SendCancelListener)
                dialog.show()
            }
        } else {
            activity.hideKeyboard(activity.button_send)

            val privateKey = AESUtils.decrypt(activity.sharedPref!!.getString("two", "none"))

            val amount = String.format("%.2f", activity.text_amount.text.toString().toDouble())
            val address: String = activity.text_enter_address.text.toString()
            val dialog = AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog)

            dialog.setTitle("Confirm Transaction")
            dialog.setMessage("Send: $amount PHT\n\nTo: $address\n\n${activity.text_fee.text}")

            dialog.setPositiveButton(android.R.string.yes, SendConfirmListener(this,privateKey))
            dialog.setNegativeButton(android.R.string.no, SendCancelListener)
            dialog.show()

        }
    }
}
