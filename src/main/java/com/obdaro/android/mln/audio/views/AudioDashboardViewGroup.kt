/*
 * Builds the dashboard panel in code, stacked vertically: an image, a title, an author, a row of
 * three equal-width buttons and a seek bar. The owner supplies one click listener for all three
 * buttons, which it tells apart by their ids, and one seek bar listener. The setters then show the
 * state pushed in from outside.
 */
package com.obdaro.android.mln.audio.views

import android.content.Context
import android.support.annotation.IdRes
import android.support.annotation.StringRes
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.kotlin.goneIfNull
import com.squareup.picasso.Picasso

/** The dashboard's panel: what plays, its controls and its position. It slides down from the top. */
class AudioDashboardViewGroup(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val stationImage = ImageView(context)
    private val title = TextView(context)
    private val author = TextView(context)
    private val prevButton = button(R.id.prevButton, R.string.previous)
    private val playButton = button(R.id.playButton, R.string.play)
    private val nextButton = button(R.id.nextButton, R.string.next)
    private val seekBar = SeekBar(context)

    /** 0 is hidden above the top, 1 is fully shown. */
    var slideAmount = 0f
        set(value) {
            field = value
            // Example: a height of 400 with a value of 0.25 gives a translationY of -300. Before
            // layout the height is 0, so the value only takes effect when it is set again after
            // measuring.
            translationY = -height * (1 - value)
        }

    /**
     * The value the user dragged to, read when a seek is sent.
     */
    val seekPosition: Int
        get() = seekBar.progress

    init {
        orientation = VERTICAL
        addView(stationImage, LayoutParams(IMAGE_SIZE, IMAGE_SIZE))
        addView(title)
        addView(author)
        val controls = LinearLayout(context)
        for (button in listOf(prevButton, playButton, nextButton)) {
            // A width of 0 with weight 1 gives each button a third of the row.
            controls.addView(button, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        addView(controls)
        addView(seekBar)
    }

    private fun button(@IdRes id: Int, @StringRes text: Int) = Button(context).apply {
        // The id lets a shared click listener tell the buttons apart.
        this.id = id
        setText(text)
    }

    fun setControlListener(listener: View.OnClickListener) {
        for (button in listOf(prevButton, playButton, nextButton)) button.setOnClickListener(listener)
    }

    fun setSeekBarListener(listener: SeekBar.OnSeekBarChangeListener) {
        seekBar.setOnSeekBarChangeListener(listener)
    }

    fun setHasNext(hasNext: Boolean) {
        nextButton.isEnabled = hasNext
    }

    fun setHasPrevious(hasPrevious: Boolean) {
        prevButton.isEnabled = hasPrevious
    }

    /**
     * Loading disables the play button, so no press lands during buffering.
     */
    fun setPlayModeLoading() = setPlayMode(R.string.loading, false)

    fun setPlayModePlaying() = setPlayMode(R.string.pause, true)

    fun setPlayModePaused() = setPlayMode(R.string.play, true)

    private fun setPlayMode(@StringRes text: Int, enabled: Boolean) {
        playButton.setText(text)
        playButton.isEnabled = enabled
    }

    fun setPositionEnabled(enabled: Boolean) {
        seekBar.isEnabled = enabled
    }

    fun updatePosition(positionMs: Int, durationMs: Int) {
        // The max is set first because SeekBar clamps progress to the current max. For example,
        // with a max of 1000, setting progress to 5000 before raising the max would stick at 1000.
        seekBar.max = durationMs
        seekBar.progress = positionMs
    }

    fun setTitle(text: String?) {
        title.text = text
    }

    fun setAuthor(text: String?) {
        author.text = text
    }

    fun setStationImage(url: String?) {
        stationImage.goneIfNull(url)
        // A null url loads nothing.
        if (url != null) Picasso.with(context).load(url).into(stationImage)
    }

    private companion object {
        /**
         * The size is in pixels, as LayoutParams take it.
         */
        const val IMAGE_SIZE = 144
    }
}
