/*
 * Feeds the dashboard View from the interactor and forwards its buttons and seek bar to the
 * session. attachView registers the presenter as the listener and renders at once. Each session
 * change redraws the state, timeline and metadata, then restarts a main-thread loop that shows the
 * position every second while playing. detachView must be called to stop that loop and unregister.
 */
package com.obdaro.android.mln.audio.views

import android.os.Handler
import android.os.Looper
import com.obdaro.android.mln.audio.MediaSessionInteractor
import com.obdaro.android.mln.audio.data.AudioMetadata

/** Shows the session on the dashboard and sends the dashboard's controls to it. */
class AudioDashPresenter(private val interactor: MediaSessionInteractor) : MediaSessionInteractor.Listener {
    interface View {
        fun updateState(hasNext: Boolean, hasPrevious: Boolean, isLoading: Boolean, isPlaying: Boolean)
        fun setTimeline(isEnabled: Boolean, isSeekable: Boolean)
        fun setPosition(positionMs: Int, durationMs: Int)
        fun setMetadata(metadata: AudioMetadata?)
        fun releaseSession()
    }

    private var view: View? = null
    private val handler = Handler(Looper.getMainLooper())
    private val positionUpdate = object : Runnable {
        override fun run() {
            showPosition()
            // The loop reposts only while playing, so a pause shows the position once and then
            // stops.
            if (interactor.isPlaying) handler.postDelayed(this, POSITION_INTERVAL_MS)
        }
    }

    private val durationMs: Int
        get() = (interactor.metadata?.duration ?: 0L).toInt()

    fun attachView(view: View) {
        this.view = view
        interactor.setListener(this)
        onSessionChanged()
    }

    fun detachView() {
        interactor.setListener(null)
        handler.removeCallbacks(positionUpdate)
        view = null
    }

    fun skipToPrevious() = interactor.skipToPrevious()

    fun pausePlay() = interactor.playPause()

    fun skipToNext() = interactor.skipToNext()

    fun seekTo(positionMs: Int) = interactor.seekTo(positionMs.toLong())

    /**
     * Shows a dragged seek bar value before any seek is sent.
     */
    fun onPositionChanged(progress: Int) {
        view?.setPosition(progress, durationMs)
    }

    override fun onSessionChanged() {
        val view = view ?: return
        view.updateState(interactor.hasNext, interactor.hasPrevious, interactor.isLoading, interactor.isPlaying)
        view.setTimeline(durationMs > 0, interactor.canSeek)
        view.setMetadata(interactor.metadata)
        // The pending run is cancelled first, so two loops never run at once.
        handler.removeCallbacks(positionUpdate)
        positionUpdate.run()
    }

    override fun onSessionEnded() {
        // The view is kept before detachView clears the field, so it still hears of the end.
        val view = view
        detachView()
        view?.releaseSession()
    }

    private fun showPosition() {
        view?.setPosition(interactor.position.toInt(), durationMs)
    }

    private companion object {
        const val POSITION_INTERVAL_MS = 1000L
    }
}
