/*
 * Opens an external page about gas in whichever app handles a view intent, started from the send
 * screen.
 */
package com.gartavio.views

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri

internal class WhyFeeLearnMoreListener(val listener: WhyFeeClickListener) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val uri = Uri.parse("https://kb.myetherwallet.com/en/transactions/what-is-gas")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        listener.activity.startActivity(intent)
    }
}
