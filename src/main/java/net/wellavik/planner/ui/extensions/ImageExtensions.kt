/*
 * Image loading with Glide: loadImage is the short form for an ImageView, and loadImageInto adds
 * optional center-crop and callbacks for the loaded drawable or the failure.
 */
package net.wellavik.planner.ui.extensions

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * Plain load with no callbacks; a null url is handed to Glide as it is.
 */
fun ImageView.loadImage(url: String?, centerCrop: Boolean = false) =
    loadImageInto(this, url, centerCrop, null, null)

/**
 * Has Glide load [url] into [imageView], cropped to fill it when [centerCrop] is set, and reports
 * the loaded drawable or the failure.
 */
fun loadImageInto(
    imageView: ImageView,
    url: String?,
    centerCrop: Boolean,
    onSuccess: ((Drawable) -> Unit)?,
    onError: ((Exception?) -> Unit)?
) {
    val request = Glide.with(imageView).load(url)
    (if (centerCrop) request.centerCrop() else request)
        .listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean
            ): Boolean {
                onError?.invoke(e)
                // False lets Glide go on with its own handling of the failure on the view after
                // the callback has run.
                return false
            }

            override fun onResourceReady(
                resource: Drawable, model: Any?, target: Target<Drawable>?, dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                onSuccess?.invoke(resource)
                // False lets Glide still put the drawable into the view; true would leave that to
                // the callback.
                return false
            }
        })
        .into(imageView)
}
