/*
 * Context shortcuts for loading resources, checking connectivity and reading the screen's aspect
 * ratio, each delegating to ContextCompat, AnimationUtils, ConnectivityManager or display metrics.
 */
package io.jaldazo.kit.extension

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.annotation.AnimRes
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

fun Context.drawable(@DrawableRes resId: Int): Drawable? = ContextCompat.getDrawable(this, resId)

fun Context.isNetworkAvailable(): Boolean {
    val connectivityManager =
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetworkInfo = connectivityManager.activeNetworkInfo
    // False when there is no active network, otherwise that network's connected state.
    return activeNetworkInfo != null && activeNetworkInfo.isConnected
}

fun Context.color(@ColorRes resId: Int): Int = ContextCompat.getColor(this, resId)

fun Context.loadAnimation(@AnimRes animResId: Int): Animation =
    AnimationUtils.loadAnimation(this, animResId)

val Context.aspectRatio: Float
    get() {
        resources.displayMetrics.run {
            val width = widthPixels
            val height = heightPixels

            // Divides the longer side by the shorter, so the result is at least 1 in either
            // orientation: 1080 by 1920 gives about 1.78.
            return if (width > height) width.toFloat() / height.toFloat() else height.toFloat() / width.toFloat()
        }
    }
