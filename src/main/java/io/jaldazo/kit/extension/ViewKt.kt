/*
 * Extension functions on View for click throttling, typed view lookup, alpha fades, Glide
 * background loading, touch shrink, post-layout width and pulse animation, and hiding the soft
 * keyboard. None of them share state; each acts only on its receiver view and the listeners or
 * requests attached to it. The click helpers and the pulse helper hand back a Disposable or a
 * running animator, and that stays active until the caller stops it.
 */
package io.jaldazo.kit.extension

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.MarginLayoutParamsCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.jakewharton.rxbinding3.view.clicks

import io.jaldazo.kit.customview.ScaleButton
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

fun View.vibrate() {
    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
}

/**
 * throttleFirst passes the first click and drops the rest for 500 ms, so taps at 0, 200 and 600 ms
 * run func at 0 and 600 only. The subscription lasts until the returned Disposable is disposed.
 */
fun View.onClick(func: (View) -> Unit): Disposable {
    return clicks()
        .throttleFirst(500, TimeUnit.MILLISECONDS)
        .subscribe({ func(this) }, {}) // We are not handling error
}
/**
 * Same as onClick but with a 600 ms window, so a tap at 550 ms after the first is still dropped.
 */
fun View.onClickFlip(func: (View) -> Unit): Disposable {
    return clicks()
        .throttleFirst(600, TimeUnit.MILLISECONDS)
        .subscribe({ func(this) }, {}) // We are not handling error
}
/**
 * Each return type is non-null, so Kotlin checks the platform-typed lookup and an unknown id
 * throws here rather than yielding null.
 */
fun View.findConstraintLayout(@IdRes resId: Int): ConstraintLayout = findViewById<ConstraintLayout>(resId)
fun View.findTextView(@IdRes resId: Int): TextView = findViewById<TextView>(resId)
fun View.findImageView(@IdRes resId: Int): ImageView = findViewById<ImageView>(resId)
fun View.findProgressBar(@IdRes resId: Int): ProgressBar = findViewById<ProgressBar>(resId)
fun View.findButton(@IdRes resId: Int): Button = findViewById<Button>(resId)
fun View.findScaleButton(@IdRes resId: Int): ScaleButton = findViewById<ScaleButton>(resId)
fun View.findView(@IdRes resId: Int): View = findViewById<View>(resId)
fun View.findRelativeLayout(@IdRes resId: Int): RelativeLayout = findViewById<RelativeLayout>(resId)

/**
 * Uses a default duration of 500 ms.
 */
fun View.fadeOut(changeVisibility: Boolean = false) {
    fadeOut(500, changeVisibility)
}

/**
 * Visibility becomes GONE only in onAnimationEnd, so the view keeps its layout space while fading.
 * The listener is set on the view's shared ViewPropertyAnimator, so a later fade call replaces it.
 */
fun View.fadeOut(duration: Long, changeVisibility: Boolean = false) {
    animate().alpha(0f).setDuration(duration).setListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator?) {
            super.onAnimationEnd(animation)
            if (changeVisibility) {
                visibility = View.GONE
            }
        }
    })
}

fun View.fadeIn(changeVisibility: Boolean = false) {
    fadeIn(500, changeVisibility)
}

/**
 * Visibility is set in onAnimationStart so the fade can be seen. Alpha animates from its current
 * value, so a GONE view already at alpha 1 simply appears.
 */
fun View.fadeIn(duration: Long, changeVisibility: Boolean = false) {
    animate().alpha(1f).setDuration(duration).setListener(object : AnimatorListenerAdapter() {
        override fun onAnimationStart(animation: Animator?) {
            super.onAnimationStart(animation)
            if (changeVisibility) {
                visibility = View.VISIBLE
            }
        }
    })
}
/**
 * Wraps the platform out-array overload: index 0 becomes x and index 1 becomes y.
 */
fun View.getLocationOnScreen(): Point {
    val location = IntArray(2)
    this.getLocationOnScreen(location)
    return Point(location[0], location[1])
}

/**
 * Glide is bound to the application context, so the request follows the app lifecycle rather than
 * an activity. Disk caching is off and the drawable is decoded at full size in ARGB_8888 with a
 * cross-fade. The callback receives this view.
 */
fun View.loadBackground(@DrawableRes backgroundResId: Int, onResourceReady: ((View) -> Unit)? = null) {
    Glide.with(context.applicationContext)
        .load(backgroundResId)
        .apply(
            RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .format(DecodeFormat.PREFER_ARGB_8888)
                .override(Target.SIZE_ORIGINAL)
        )
        .transition(DrawableTransitionOptions.withCrossFade())
        .into(object : CustomViewTarget<View, Drawable>(this) {
            // Failures are ignored and the current background stays as it is.
            override fun onLoadFailed(errorDrawable: Drawable?) {
            }

            override fun onResourceReady(
                resource: Drawable,
                transition: Transition<in Drawable>?
            ) {
                background = resource
                onResourceReady?.invoke(this@loadBackground)
            }

            // Glide calls this when it releases the resource, and clearing the background stops
            // the view drawing it afterwards.
            override fun onResourceCleared(placeholder: Drawable?) {
                background = null
            }
        })
}

/**
 * Same pipeline as the resource-id overload, but loads a Drawable and its callback takes no
 * arguments.
 */
fun View.loadBackground(backgroundDrawable: Drawable?, onResourceReady: (() -> Unit)? = null) {
    Glide.with(context.applicationContext)
        .load(backgroundDrawable)
        .apply(
            RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .format(DecodeFormat.PREFER_ARGB_8888)
                .override(Target.SIZE_ORIGINAL)
        )
        .transition(DrawableTransitionOptions.withCrossFade())
        .into(object : CustomViewTarget<View, Drawable>(this) {
            override fun onLoadFailed(errorDrawable: Drawable?) {
            }

            override fun onResourceReady(
                resource: Drawable,
                transition: Transition<in Drawable>?
            ) {
                background = resource
                onResourceReady?.invoke()
            }

            override fun onResourceCleared(placeholder: Drawable?) {
                background = null
            }
        })
}

fun View.shrinkOnTouch() {
    // This replaces any touch listener already set on the view.
    setOnTouchListener { v, event ->
        when (event.action) {
            // ACTION_MOVE is not handled, so the view stays at 0.9 while the finger moves.
            MotionEvent.ACTION_DOWN -> {
                v.scaleX = 0.9f
                v.scaleY = 0.9f
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                v.scaleX = 1f
                v.scaleY = 1f
            }
        }
        // Returning false leaves the event unconsumed, so click handling still runs.
        false
    }
}

/**
 * The listener removes itself first, so it reports only once, after the next layout. For example,
 * width 300 with marginEnd 16 reports 316, and layout params without margins add 0.
 */
fun View.getWidth(onComplete: (Int) -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            viewTreeObserver.removeGlobalOnLayoutListener(this)
            val layoutParams = this@getWidth.layoutParams
            val marginEnd =
                if (layoutParams is ViewGroup.MarginLayoutParams) MarginLayoutParamsCompat.getMarginEnd(layoutParams) else 0
            onComplete.invoke(width + marginEnd)
        }
    })
}

/**
 * The repeatMode parameter actually becomes repeatCount. With REVERSE, duration 400 and a value of
 * 1, the view grows to 1.1 over 400 ms and then shrinks back. The default INFINITE runs until the
 * returned animator is cancelled.
 */
fun View.startPulseAnimation(durationInMillis: Long, repeatMode: Int = ValueAnimator.INFINITE): ObjectAnimator =
    ObjectAnimator.ofPropertyValuesHolder(
        this,
        PropertyValuesHolder.ofFloat("scaleX", 1.1f),
        PropertyValuesHolder.ofFloat("scaleY", 1.1f)
    ).apply {
        duration = durationInMillis
        repeatCount = repeatMode
        this.repeatMode = ObjectAnimator.REVERSE
        start()
    }

/**
 * Passing 0 as flags hides the keyboard for the window that holds this view.
 */
fun View.hideSoftKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(windowToken, 0)
}
