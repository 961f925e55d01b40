/*
 * Serves as its own Picasso Target and caches a single bitmap for the last url asked for. getImage
 * starts a resized load when the url changes and returns null until onBitmapLoaded stores the
 * result and tells the listener. cancel forgets both the url and the bitmap, so the same url loads
 * again on the next call.
 */
package com.obdaro.android.tools.picasso

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

/** Loads one image at a time at a fixed size and keeps it for as long as its url is asked for. */
class PicassoCachingTarget(private val listener: Listener, private val width: Int, private val height: Int) : Target {
    interface Listener {
        fun onImageUpdate(uri: String?, bitmap: Bitmap?)
    }

    private var url: String? = null
    private var image: Bitmap? = null

    /** The bitmap already loaded for [url], else null while it starts loading. */
    fun getImage(context: Context, url: String?): Bitmap? {
        if (url == null) return null
        // Asking again for the url being loaded returns null without a second request.
        if (url != this.url) {
            this.url = url
            image = null
            // Picasso holds a Target only weakly, so the owner must keep this object referenced
            // until the load ends.
            Picasso.with(context).load(url).resize(width, height).into(this)
        }
        return image
    }

    fun cancel(context: Context) {
        Picasso.with(context).cancelRequest(this)
        url = null
        image = null
    }

    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
        image = bitmap
        listener.onImageUpdate(url, bitmap)
    }

    override fun onBitmapFailed(errorDrawable: Drawable?) {
        // A failure leaves the image null and keeps the url, so later requests for it return null
        // without retrying.
        listener.onImageUpdate(url, null)
    }

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
}
