/*
 * Checks Picasso transformations on a 40 by 20 bitmap, black on the left and white on the right.
 * The paint test looks at pixels, source recycling and cache keys. The blur tests check the scaled
 * size, a softened edge, and that a radius of 0 is refused. Under GraphicsMode NATIVE the pixels
 * are really drawn.
 */
package com.obdaro.android.tools.picasso

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import com.obdaro.android.mln.SystemHost.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TransformationTest {
    /** Black on the left half, white on the right. */
    private fun halves(): Bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.BLACK)
        for (x in 20 until 40) for (y in 0 until 20) setPixel(x, y, Color.WHITE)
    }

    @Test
    fun paintChangesThePixelsAndTheKey() {
        val alpha = PaintTransformation.withAlpha(0.5f)
        // Half of 255 is 127.5, and the alpha read back is 127.
        assertEquals(127, Color.alpha(alpha.transform(halves()).getPixel(0, 0)))
        // withAlpha leaves the filter null.
        assertNull(alpha.filter)

        val filter = PaintTransformation.withFilter(Color.RED, PorterDuff.Mode.SRC_IN)
        val source = halves()
        // SRC_IN with red paints every opaque pixel red, so white at (30, 10) becomes red.
        assertEquals(Color.RED, filter.transform(source).getPixel(30, 10))
        // The transformation recycles its source after returning a new bitmap, as Picasso
        // requires.
        assertTrue(source.isRecycled)

        // The key changes with alpha and with colour, so Picasso caches each variant apart.
        val key = filter.key()
        filter.alpha = 10
        assertNotEquals(key, filter.key())
        assertNotEquals(key, PaintTransformation.withFilter(Color.BLUE, PorterDuff.Mode.SRC_IN).key())
    }

    @Test
    fun blurScalesThenSmoothsTheEdge() {
        val source = halves()
        // Radius 4 and scale 0.5 shrink the 40 by 20 bitmap to 20 by 10.
        val blurred = BlurTransformation(app, 4f, 0.5f).transform(source)

        assertEquals(20, blurred.width)
        assertEquals(10, blurred.height)
        assertTrue(source.isRecycled)
        // x = 9 lies at the black-to-white edge of the halved bitmap, so blur gives a red value
        // strictly between 0 and 255.
        val nearEdge = Color.red(blurred.getPixel(9, 5))
        assertTrue(nearEdge in 1..254)
        assertTrue(Color.red(blurred.getPixel(0, 5)) < 3)
        // An immutable source, as decoded, at full scale.
        assertFalse(BlurTransformation(app, 4f, 1f).transform(halves().copy(Bitmap.Config.ARGB_8888, false)).isRecycled)
    }

    @Test(expected = IllegalArgumentException::class)
    fun blurRefusesARadiusOfZero() {
        // A radius of 0 is refused by ScriptIntrinsicBlur.setRadius, which accepts only (0, 25].
        BlurTransformation(app, 0f, 1f).transform(halves())
    }
}
