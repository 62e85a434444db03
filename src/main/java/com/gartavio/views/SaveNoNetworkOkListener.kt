package com.gartavio.views

import android.content.DialogInterface

/**
 * The dialog cannot be cancelled, so this button is the only way to close it.
 */
internal object SaveNoNetworkOkListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, whichButton: Int) {
        // Do nothing but close dialog
    }
}
