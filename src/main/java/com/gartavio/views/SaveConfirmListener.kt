/*
 * Confirms a below-estimate gas price: the field's value becomes estimatedGwei, getPrice()
 * recomputes the fee, and the settings card hides.
 */
package com.gartavio.views

import android.content.DialogInterface
import android.view.View
import kotlinx.android.synthetic.main.activity_send.*

internal class SaveConfirmListener(val listener: SaveClickListener) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        listener.activity.estimatedGwei = listener.activity.text_gas_price.text.toString().toInt()
        listener.activity.getPrice()
        listener.activity.cardview_settings.visibility = View.INVISIBLE
    }

}
