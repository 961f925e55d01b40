/*
 * Holds the process-wide tint, which is black until set, and derives an icon filter that contrasts
 * with it.
 */
package com.obdaro.android.tools.data

import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.support.annotation.ColorInt

object AppColorUtils {
    @ColorInt private var tint = Color.BLACK

    @JvmStatic fun setTintColor(@ColorInt color: Int) {
        tint = color
    }

    @JvmStatic @ColorInt fun tintColor() = tint

    /** Paints an icon in the colour that reads on the tint: white on a dark tint, black on a light one. */
    @JvmStatic fun createInvertibleFilter(): ColorFilter {
        // Weighted brightness: pure red gives 76.2, below 128, so the icon is white; yellow gives
        // 225.9, so the icon is black.
        val brightness = 0.299 * Color.red(tint) + 0.587 * Color.green(tint) + 0.114 * Color.blue(tint)
        // SRC_IN keeps the icon's shape and paints it one flat colour.
        return PorterDuffColorFilter(if (brightness < 128) Color.WHITE else Color.BLACK, PorterDuff.Mode.SRC_IN)
    }
}
