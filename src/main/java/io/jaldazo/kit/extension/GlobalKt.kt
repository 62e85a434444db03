/*
 * Runs a callback after a delay on the calling thread's Looper, printing any exception.
 */
package io.jaldazo.kit.extension

import android.os.Handler

fun delay(delayMillis: Long, onComplete: (() -> Unit)) {
    Handler().postDelayed({
        try {
            onComplete()
        } catch (e: Exception) {
            println(e.toString())
        }
    }, delayMillis)
}
