package com.gartavio.views

import android.content.DialogInterface

/**
 * Only button of a dialog that cannot be cancelled. It closes it, and nothing is retried.
 */
internal object SendNoNetworkOkListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, whichButton: Int) {
        // Do nothing but close dialog
    }
}
