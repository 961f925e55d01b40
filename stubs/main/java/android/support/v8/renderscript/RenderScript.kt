/*
 * Stand-in for the RenderScript support library (android.support.v8.renderscript), which no registry serves.
 * It holds only the members that BlurTransformation calls, and blurs for real on the CPU with a Gaussian.
 */
package android.support.v8.renderscript

import android.content.Context
import android.graphics.Bitmap
import kotlin.math.ceil
import kotlin.math.exp

class RenderScript private constructor() {
    companion object {
        /**
         * The context is ignored and an empty object is returned, whereas RenderScript.create on a
         * device sets up a RenderScript context.
         */
        @JvmStatic fun create(context: Context) = RenderScript()
    }
}

class Element private constructor() {
    companion object {
        @JvmStatic fun U8_4(rs: RenderScript) = Element()
    }
}

class Allocation private constructor(val width: Int, val height: Int) {
    internal val pixels = IntArray(width * height)

    fun copyTo(bitmap: Bitmap) = bitmap.setPixels(pixels, 0, width, 0, 0, width, height)

    /** Nothing native to free here. */
    fun destroy() {}

    companion object {
        @JvmStatic fun createFromBitmap(rs: RenderScript, bitmap: Bitmap) = Allocation(bitmap.width, bitmap.height).apply {
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        }
    }
}

class ScriptIntrinsicBlur private constructor() {
    private var radius = 5f
    private var input: Allocation? = null

    /** Radii outside (0, 25] throw, as the real intrinsic does. */
    fun setRadius(radius: Float) {
        if (radius <= 0f || radius > 25f) throw IllegalArgumentException("Radius out of range (0 < r <= 25).")
        this.radius = radius
    }

    fun setInput(allocation: Allocation) {
        input = allocation
    }

    fun destroy() {
        input = null
    }

    /** Blurs the input into [output], one pass across and one down, clamping at the edges. */
    fun forEach(output: Allocation) {
        val input = input ?: throw IllegalStateException("No input set")
        val reach = ceil(radius).toInt()
        val sigma = 0.4f * radius + 0.6f
        val weights = FloatArray(2 * reach + 1) { exp(-((it - reach) * (it - reach)) / (2 * sigma * sigma)) }
        val total = weights.sum()
        val across = pass(input.pixels, input.width, input.height, weights, total, 1, 0)
        pass(across, input.width, input.height, weights, total, 0, 1).copyInto(output.pixels)
    }

    private fun pass(src: IntArray, width: Int, height: Int, weights: FloatArray, total: Float, dx: Int, dy: Int): IntArray {
        val reach = weights.size / 2
        return IntArray(src.size) { i ->
            val x = i % width
            val y = i / width
            val sums = FloatArray(4)
            for (k in weights.indices) {
                val sx = (x + (k - reach) * dx).coerceIn(0, width - 1)
                val sy = (y + (k - reach) * dy).coerceIn(0, height - 1)
                val pixel = src[sy * width + sx]
                for (c in 0..3) sums[c] += weights[k] * ((pixel ushr (24 - 8 * c)) and 0xFF)
            }
            sums.foldIndexed(0) { c, acc, sum -> acc or (Math.round(sum / total).coerceIn(0, 255) shl (24 - 8 * c)) }
        }
    }

    companion object {
        /**
         * The element is ignored here, while the library's create accepts only suitable element
         * types.
         */
        @JvmStatic fun create(rs: RenderScript, element: Element) = ScriptIntrinsicBlur()
    }
}
