/*
 * Wraps a MediaControllerCompat on the service's session token, so presenters read state and send
 * transport controls without holding the session. Impl reads everything live from the controller
 * on each call, deriving its booleans from the playback state and its action bitmask. It forwards
 * controller callbacks to a single Listener. A listener must be set before changes arrive, and set
 * back to null to unregister the controller callback.
 */
package com.obdaro.android.mln.audio

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.obdaro.android.mln.audio.data.AudioMetadata

/** What the presenters read from a media session and what they ask of it. */
interface MediaSessionInteractor {
    /**
     * onSessionChanged covers both state and metadata changes; onSessionEnded comes once the
     * session is destroyed.
     */
    interface Listener {
        fun onSessionChanged()
        fun onSessionEnded()
    }

    val metadata: AudioMetadata?
    val isPlaying: Boolean
    val isLoading: Boolean
    val hasNext: Boolean
    val hasPrevious: Boolean
    val canSeek: Boolean
    /** The position in ms, moved on by the time played since the session last published it. */
    val position: Long

    fun playPause()
    fun skipToNext()
    fun skipToPrevious()
    fun seekTo(positionMs: Long)
    fun setListener(listener: Listener?)

    class Impl(context: Context, token: MediaSessionCompat.Token) : MediaSessionInteractor {
        private val controller = MediaControllerCompat(context, token)
        private var listener: Listener? = null
        private val callback = object : MediaControllerCompat.Callback() {
            override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
                listener?.onSessionChanged()
            }

            override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
                listener?.onSessionChanged()
            }

            override fun onSessionDestroyed() {
                listener?.onSessionEnded()
            }
        }

        // This is read fresh on each access and is null before the session has published a state.
        private val state: PlaybackStateCompat?
            get() = controller.playbackState

        // Example: actions of PLAY or SEEK_TO give canSeek true and hasNext false; with no state
        // there are no actions.
        private fun allows(action: Long) = (state?.actions ?: 0L) and action != 0L

        override val metadata get() = AudioMetadata.from(controller.metadata)
        override val isPlaying get() = state?.state == PlaybackStateCompat.STATE_PLAYING
        override val isLoading get() = state?.state == PlaybackStateCompat.STATE_BUFFERING
        override val hasNext get() = allows(PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
        override val hasPrevious get() = allows(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
        override val canSeek get() = allows(PlaybackStateCompat.ACTION_SEEK_TO)
        override val position
            get() = state?.run {
                // Example: a position published at 10000 ms with speed 1 and read 2500 ms later
                // gives 12500. A paused state is published with speed 0, so it stays at 10000.
                position + (playbackSpeed * (SystemClock.elapsedRealtime() - lastPositionUpdateTime)).toLong()
            } ?: 0L

        override fun playPause() {
            // The choice follows the last published state, so a buffering session is sent play.
            if (isPlaying) controller.transportControls.pause() else controller.transportControls.play()
        }

        override fun skipToNext() = controller.transportControls.skipToNext()

        override fun skipToPrevious() = controller.transportControls.skipToPrevious()

        override fun seekTo(positionMs: Long) = controller.transportControls.seekTo(positionMs)

        override fun setListener(listener: Listener?) {
            // The controller callback is registered only when the first listener arrives and
            // unregistered only when the listener is cleared; swapping one listener for another
            // just replaces the field. Callbacks run on the main thread.
            if (this.listener == null && listener != null) {
                controller.registerCallback(callback, Handler(Looper.getMainLooper()))
            } else if (this.listener != null && listener == null) {
                controller.unregisterCallback(callback)
            }
            this.listener = listener
        }
    }
}
