package com.gartavio.views

import android.content.DialogInterface

/**
 * Nothing is sent, and the form keeps its input.
 */
internal object SendCancelListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, whichButton: Int) {
        // Do nothing but close dialog
    }
}
