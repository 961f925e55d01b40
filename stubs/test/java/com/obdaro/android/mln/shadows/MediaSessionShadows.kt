/*
 * Stand-in for a device's media session service, which Robolectric lacks: these shadows join each MediaController to
 * its MediaSession by token. Listed in src/test/resources/robolectric.properties.
 */
package com.obdaro.android.mln.shadows

import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.util.ReflectionHelpers

private fun handlerFor(handler: Handler?) = handler ?: Handler(Looper.myLooper() ?: Looper.getMainLooper())

/** Keeps the session's callback, state and metadata, and tells its controllers' callbacks of each change. */
@Implements(MediaSession::class)
class ShadowSession : ShadowMediaSession() {
    @RealObject private lateinit var realSession: MediaSession
    private var callback: MediaSession.Callback? = null
    private var handler = handlerFor(null)
    internal var state: PlaybackState? = null
    internal var metadata: MediaMetadata? = null
    internal val followers = mutableListOf<Pair<MediaController.Callback, Handler>>()

    // A session joins the map only on setCallback, setPlaybackState or setMetadata, never at
    // construction.
    private fun register() = apply { sessions[realSession.sessionToken] = this }

    private fun tell(event: MediaController.Callback.() -> Unit) =
            followers.toList().forEach { (callback, handler) -> handler.post { callback.event() } }

    internal fun send(command: MediaSession.Callback.() -> Unit) = handler.post { callback?.command() }

    @Implementation protected fun setCallback(callback: MediaSession.Callback?, handler: Handler?) {
        this.callback = callback
        this.handler = handlerFor(handler)
        register()
    }

    @Implementation protected fun setPlaybackState(state: PlaybackState?) {
        register().state = state
        tell { onPlaybackStateChanged(state) }
    }

    @Implementation protected fun setMetadata(metadata: MediaMetadata?) {
        register().metadata = metadata
        tell { onMetadataChanged(metadata) }
    }

    @Implementation protected fun release() {
        sessions.remove(realSession.sessionToken)
        tell { onSessionDestroyed() }
    }

    companion object {
        internal val sessions = HashMap<MediaSession.Token, ShadowSession>()

        @Resetter @JvmStatic fun resetSessions() = sessions.clear()
    }
}

/** Reads and follows the session of its token. */
@Implements(MediaController::class)
class ShadowController {
    @RealObject private lateinit var realController: MediaController

    internal val session: ShadowSession?
        get() = ShadowSession.sessions[realController.sessionToken]

    /**
     * Gives null while the session is not in the map, where a device's controller reads the
     * session's real state.
     */
    @Implementation protected fun getPlaybackState() = session?.state

    @Implementation protected fun getMetadata() = session?.metadata

    /**
     * A callback registered before its session joins the map is silently dropped and hears nothing
     * later, unlike on a device, where it still receives the session's changes.
     */
    @Implementation protected fun registerCallback(callback: MediaController.Callback, handler: Handler?) {
        session?.followers?.add(callback to handlerFor(handler))
    }

    @Implementation protected fun unregisterCallback(callback: MediaController.Callback) {
        session?.followers?.removeAll { it.first == callback }
    }

    /** Leaves commands, such as the support library's extra binder request, unanswered. */
    @Implementation protected fun sendCommand(command: String, args: Bundle?, cb: ResultReceiver?) {}
}

/** Calls the session's callback on its handler. */
@Implements(MediaController.TransportControls::class)
class ShadowTransportControls {
    @RealObject private lateinit var realControls: MediaController.TransportControls

    private fun send(command: MediaSession.Callback.() -> Unit) {
        val controller = ReflectionHelpers.getField<MediaController>(realControls, "this$0")
        Shadow.extract<ShadowController>(controller).session?.send(command)
    }

    @Implementation protected fun play() = send { onPlay() }

    @Implementation protected fun pause() = send { onPause() }

    @Implementation protected fun skipToNext() = send { onSkipToNext() }

    @Implementation protected fun skipToPrevious() = send { onSkipToPrevious() }

    @Implementation protected fun seekTo(pos: Long) = send { onSeekTo(pos) }
}
