/*
 * Logs an error under a tag taken from the receiver's runtime class simple name.
 */
package io.jaldazo.kit.extension

import android.util.Log

fun <T : Any> T.logError(message: String) {
    val tag = this::class.java.simpleName
    Log.e(tag, message)
}
