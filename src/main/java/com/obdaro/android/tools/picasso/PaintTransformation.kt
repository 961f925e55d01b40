/*
 * Redraws a bitmap through a shared Paint so that its alpha and color filter are applied,
 * returning a fresh ARGB_8888 bitmap and recycling the source. The alpha and filter properties
 * read and write that Paint directly, so setting them changes both later transforms and the cache
 * key. Factory methods build the Paint from an alpha or a filter.
 */
package com.obdaro.android.tools.picasso

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.support.annotation.ColorInt

import com.squareup.picasso.Transformation

class PaintTransformation(val paint: Paint) : Transformation {

    var alpha: Int
        get() = paint.alpha
        set(value) {
            paint.alpha = value
        }

    var filter: ColorFilter?
        get() = paint.colorFilter
        set(value) {
            paint.colorFilter = value
        }

    /**
     * A null filter puts "null" into the key, and filters with equal hashCodes give equal keys.
     */
    override fun key(): String = "${PaintTransformation::class.java.simpleName}-${paint.colorFilter?.hashCode()}-${paint.alpha}"

    override fun transform(source: Bitmap?): Bitmap = source?.let {
        Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888).also {
            Canvas(it).also {
                it.drawBitmap(source, 0F, 0F, paint)
                source.recycle()
            }
        }
    } ?: error("Unable to transform null source bitmap")

    companion object {
        @JvmStatic
        fun withAlpha(alpha: Int): PaintTransformation {
            // Alpha is clamped to 0..255, so 300 becomes 255 and -5 becomes 0.
            val paint = Paint().also { it.alpha = Math.max(0, Math.min(alpha, 255)) }
            return PaintTransformation(paint)
        }

        @JvmStatic
        fun withAlpha(alpha: Float): PaintTransformation {
            // The fraction is truncated, e.g. 0.5 gives 127.
            return withAlpha((255 * alpha).toInt())
        }

        @JvmStatic
        fun withFilter(filter: ColorFilter): PaintTransformation {
            val paint = Paint().also { it.colorFilter = filter }
            return PaintTransformation(paint)
        }
        @JvmStatic
        fun withFilter(@ColorInt color: Int, mode: PorterDuff.Mode): PaintTransformation = withFilter(PorterDuffColorFilter(color, mode))
    }
}
