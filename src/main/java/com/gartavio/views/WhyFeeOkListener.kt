package com.gartavio.views

import android.content.DialogInterface

/**
 * Stateless and shared. The dialog closes itself after any button click.
 */
internal object WhyFeeOkListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, whichButton: Int) {
        // Do nothing but close dialog
    }
}
