/*
 * An image view with two loading paths. One hands the view to the shared loadImageInto helper
 * together with success and error callbacks. The other loads the image with Glide, center-cropped,
 * only when the network is reported available. Both paths catch every Throwable and only print the
 * stack trace, so a load failure never reaches the caller.
 */
package net.wellavik.launcher.presentation.core.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import net.wellavik.libraries.android.extensions.isNetworkAvailable
import net.wellavik.planner.ui.extensions.loadImageInto

open class WWImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    fun loadImageWithCallbacks(
        imagePath: String?,
        onImageLoadSuccess: ((Drawable) -> Unit)?,
        onImageLoadError: ((Exception?) -> Unit)?
    ) {
        try {
            loadImageInto(
                this,
                imagePath,
                true,
                onImageLoadSuccess,
                onImageLoadError
            )
        } catch (ignore: Throwable) {
            ignore.printStackTrace()
        }
    }

    fun loadImage(imagePath: String) {
        try {
            // When offline, nothing is requested and no callback exists to report it, so the view
            // keeps its current drawable.
            if (context.isNetworkAvailable()) {
                Glide.with(this)
                    .load(imagePath)
                    .centerCrop()
                    .into(this)
            }
        } catch (ignore: Throwable) {
            ignore.printStackTrace()
        }
    }
}
