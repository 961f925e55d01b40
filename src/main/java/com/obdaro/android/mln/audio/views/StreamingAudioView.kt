/*
 * Lays out the station image above a single play/pause button, with the image filling the
 * remaining height. The view shows only what it is told and reports button taps through the
 * function it is given.
 */
package com.obdaro.android.mln.audio.views

import android.content.Context
import android.support.annotation.ColorInt
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import com.obdaro.android.mln.R
import com.squareup.picasso.Picasso

class StreamingAudioView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val stationImage = ImageView(context)
    private val control = Button(context).apply { setText(R.string.play) }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        // A height of 0 with weight 1 gives the image all the space the button leaves.
        addView(stationImage, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(control, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun setStationImage(url: String?) {
        Picasso.with(context).load(url).into(stationImage)
    }

    fun setTint(@ColorInt color: Int) {
        // Only the button's text colour takes the tint.
        control.setTextColor(color)
    }

    fun setOnControlClickListener(listener: () -> Unit) {
        control.setOnClickListener { listener() }
    }

    fun setPlaying(isPlaying: Boolean) {
        control.setText(if (isPlaying) R.string.pause else R.string.play)
    }
}
