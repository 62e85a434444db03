/*
 * Loads images into an ImageView with Glide from drawable resources, URL strings, URIs or Firebase
 * Storage paths. Every request is built on the application context and turns off disk caching.
 * Apart from the Firebase circle loader, each one also cross-fades the new image in. The variants
 * differ only in model, crop (none, center crop, fit center, circle) and whether success or
 * failure callbacks are attached.
 */
package io.jaldazo.kit.extension

import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey
import com.google.firebase.storage.FirebaseStorage
import io.jaldazo.kit.R
import io.jaldazo.kit.core.GlideApp

/**
 * Both callbacks are optional and run from Glide's listener. onSuccess receives the drawable's
 * intrinsic width and height.
 */
fun ImageView.load(
    @DrawableRes imageResId: Int,
    onSuccess: ((Int, Int) -> Unit)? = null,
    onFailure: (() -> Unit)? = null
) {
    Glide.with(this.context.applicationContext)
        .load(imageResId)
        .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
        .transition(DrawableTransitionOptions.withCrossFade())
        .listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>?,
                isFirstResource: Boolean
            ): Boolean {
                onFailure?.invoke()
                // False keeps Glide's own failure handling, such as showing an error drawable if
                // one is set.
                return false
            }

            override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                // A null resource reports 0 by 0, and a drawable without an intrinsic size reports
                // -1 for each side.
                onSuccess?.invoke(
                    resource?.intrinsicWidth ?: 0,
                    resource?.intrinsicHeight ?: 0
                )
                // Returning false lets Glide still place the drawable into the view after the
                // callback.
                return false
            }
        })
        .into(this)
}

/**
 * Same flow as load, but center-crops the image and calls onSuccess without dimensions.
 */
fun ImageView.loadCenterCrop(
    @DrawableRes imageResId: Int,
    onSuccess: (() -> Unit)? = null,
    onFailure: (() -> Unit)? = null
) {
    Glide.with(this.context.applicationContext)
        .load(imageResId)
        .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).centerCrop())
        .transition(DrawableTransitionOptions.withCrossFade())
        .listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>?,
                isFirstResource: Boolean
            ): Boolean {
                onFailure?.invoke()
                return false
            }

            override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                onSuccess?.invoke()
                return false
            }
        })
        .into(this)
}

/**
 * Fit-center load with no callbacks.
 */
fun ImageView.loadFitCenter(@DrawableRes imageResId: Int) {
    Glide.with(this.context.applicationContext)
        .load(imageResId)
        .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).fitCenter())
        .transition(DrawableTransitionOptions.withCrossFade())
        .into(this)
}

/**
 * Loads a URL string with no crop, and failures are silent because no listener is attached.
 */
fun ImageView.load(imageUrl: String) {
    Glide.with(this.context.applicationContext)
        .load(imageUrl)
        .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
        .transition(DrawableTransitionOptions.withCrossFade())
        .into(this)
}

fun ImageView.loadFirebaseStorage(imagePath: String?) {
    // A null or empty path returns before any request, leaving the view's current image in place.
    if (imagePath.isNullOrEmpty()) return

    // The path is resolved relative to the root reference of the default storage bucket.
    val storageRef = FirebaseStorage.getInstance().reference.child(imagePath)

    // The model is a StorageReference, loaded through the GlideApp entry point rather than Glide.
    GlideApp.with(context.applicationContext)
        .load(storageRef)
        .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
        .transition(DrawableTransitionOptions.withCrossFade())
        .into(this)
}

fun ImageView.loadFirebaseStorageCircle(imagePath: String?) {
    // With no path, the bundled profile drawable is shown circle-cropped instead, without a
    // cross-fade.
    if (imagePath.isNullOrEmpty()) {
        GlideApp.with(context.applicationContext)
            .load(R.drawable.ic_profile)
            .apply(RequestOptions().circleCrop().diskCacheStrategy(DiskCacheStrategy.NONE))
            .into(this)
        return
    }

    val storageRef = FirebaseStorage.getInstance().reference.child(imagePath)

    GlideApp.with(context.applicationContext)
        .load(storageRef)
        .apply(RequestOptions().circleCrop().diskCacheStrategy(DiskCacheStrategy.NONE))
        .signature(ObjectKey(storageRef.metadata))
        .into(this)
}

/**
 * Circle-cropped variant of the URL loader.
 */
fun ImageView.loadCircle(imageUrl: String) {
    Glide.with(this.context.applicationContext)
        .load(imageUrl)
        .apply(RequestOptions().circleCrop().diskCacheStrategy(DiskCacheStrategy.NONE))
        .transition(DrawableTransitionOptions.withCrossFade())
        .into(this)
}

/**
 * A null uri is handed straight to Glide, which treats it as a failed load.
 */
fun ImageView.loadCircle(uri: Uri?) {
    Glide.with(this.context.applicationContext)
        .load(uri)
        .apply(RequestOptions().circleCrop().diskCacheStrategy(DiskCacheStrategy.NONE))
        .transition(DrawableTransitionOptions.withCrossFade())
        .into(this)
}
