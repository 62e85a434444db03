/*
 * Typed findViewById shortcuts on Dialog.
 */
package io.jaldazo.kit.extension

import android.app.Dialog
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.annotation.IdRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import io.jaldazo.kit.customview.ScaleButton

/**
 * Each helper declares a non-null return, so an id absent from the dialog throws
 * NullPointerException here, and a view of a different type throws ClassCastException.
 */
fun Dialog.findConstraintLayout(@IdRes resId: Int): ConstraintLayout =
    this.findViewById<ConstraintLayout>(resId)

fun Dialog.findScaleButton(@IdRes resId: Int): ScaleButton =
    this.findViewById<ScaleButton>(resId)

fun Dialog.findImageView(@IdRes resId: Int): ImageView = this.findViewById<ImageView>(resId)

fun Dialog.findLinearLayout(@IdRes resId: Int): LinearLayout = this.findViewById(resId)

fun Dialog.findRecyclerView(@IdRes resId: Int): RecyclerView = this.findViewById(resId)
