/*
 * Blurs a bitmap by shrinking it by scale, then running the RenderScript intrinsic blur with
 * radius from an ARGB_8888 copy into a second mutable copy. The RenderScript context is created
 * once per instance and reused by every transform. Each call recycles the source and intermediate
 * bitmaps and returns the result converted back to the source's original config.
 */
package com.obdaro.android.tools.picasso

import android.content.Context
import android.graphics.Bitmap
import android.support.v8.renderscript.Allocation
import android.support.v8.renderscript.Element
import android.support.v8.renderscript.RenderScript
import android.support.v8.renderscript.ScriptIntrinsicBlur

import com.squareup.picasso.Transformation

class BlurTransformation(context: Context, private val radius: Float, private val scale: Float) : Transformation {

    private val script = RenderScript.create(context)

    override fun transform(source: Bitmap): Bitmap {
        // Output size is the rounded scaled size, e.g. 400x300 at scale 0.25 gives 100x75.
        val width = Math.round(source.width * scale)
        val height = Math.round(source.height * scale)
        val sourceConfig = source.config
        val scaled = Bitmap.createScaledBitmap(source, width, height, false)
        val input = configBitmap(scaled, Bitmap.Config.ARGB_8888)
        val output = input.copy(Bitmap.Config.ARGB_8888, true)

        val inputAllocation: Allocation = Allocation.createFromBitmap(script, input)
        val outputAllocation: Allocation = Allocation.createFromBitmap(script, output)

        // U8_4 matches the four 8-bit channels of ARGB_8888, which is why both bitmaps were
        // converted first; the script is destroyed right after use.
        ScriptIntrinsicBlur.create(script, Element.U8_4(script)).run {
            setRadius(radius)
            setInput(inputAllocation)
            forEach(outputAllocation)
            destroy()
        }
        outputAllocation.copyTo(output)
        inputAllocation.destroy()
        outputAllocation.destroy()
        source.recycle()
        input.recycle()
        return configBitmap(output, sourceConfig)
    }

    override fun key() = "${BlurTransformation::class.java.simpleName}-$radius-$scale"

    // Returns a copy in the requested config (recycling the original), or the bitmap itself if it already matches.
    private fun configBitmap(bitmap: Bitmap, config: Bitmap.Config): Bitmap = if (bitmap.config != config) {
        bitmap.copy(config, true).also { bitmap.recycle() }
    } else bitmap
}
