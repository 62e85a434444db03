/*
 * Handles declining the low gas price warning: the settings field goes back to the gwei value
 * still in use.
 */
package com.gartavio.views

import android.content.DialogInterface
import kotlinx.android.synthetic.main.activity_send.*

internal class SaveCancelListener(private val listener: SaveClickListener) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        listener.activity.text_gas_price.setText(listener.activity.estimatedGwei.toString())
    }

}
