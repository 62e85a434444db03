/*
 * Explains the network fee in a dialog. OK only closes it, while the other button runs
 * WhyFeeLearnMoreListener, which uses this listener's activity to open a web page.
 */
package com.gartavio.views

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.gartavio.R

internal class WhyFeeClickListener(val activity: SendActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        val dialog = AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog)
        dialog.setTitle("Why Network Fee?")
        dialog.setMessage(
            "PHT is part of the Ethereum blockchain network.\n" +
                    "Ether (ETH) is the fuel for that network.\n" +
                    "When you send ETH or ERC20 tokens (PHT), you must pay the miners to execute the transaction.\n" +
                    "That payment is calculated in gas, and gas is always paid in ETH."
        )
        dialog.setPositiveButton(R.string.ok, WhyFeeOkListener)
        // Passes itself so the learn-more listener can reach the activity.
        dialog.setNegativeButton(R.string.learn_more, WhyFeeLearnMoreListener(this))
        dialog.show()
    }
}
