/*
 * Checks AudioService through its media session, the way the app reaches it. startPlaylist
 * registers both streams, catches the session token through a Connection, runs the service and
 * builds a MediaSessionInteractor on that token. The first test compares the player's state with
 * what the session reports, across pause, seek, next and previous. The second lets the last entry
 * play out and checks that the service stops itself and that listeners hear the session end once
 * it is destroyed.
 */
package com.obdaro.android.mln.audio

import android.media.MediaPlayer
import android.support.v4.media.session.MediaSessionCompat
import com.obdaro.android.mln.SystemHost
import com.obdaro.android.mln.SystemHost.app
import com.obdaro.android.mln.SystemHost.idle
import com.obdaro.android.mln.audio.data.PlayableAudioEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class AudioServiceTest {
    /**
     * The first entry has a description and a nav uri; the second has neither.
     */
    private val first = PlayableAudioEntry("http://localhost/1.mp3", "One", "First", null, "mln://nav/audio/1")
    private val second = PlayableAudioEntry("http://localhost/2.mp3", "Two", null, null, null)
    /**
     * Set by startPlaylist; reading player before then throws.
     */
    private lateinit var service: ServiceController<AudioService>
    private val player: MediaPlayer
        get() = SystemHost.player(service)

    /** Starts the playlist and follows its session as the app does, through a Connection's token. */
    private fun startPlaylist(index: Int): MediaSessionInteractor {
        SystemHost.addStream(first.audioUrl, 60_000)
        // The second entry lasts 30,000 ms, which the end-of-playlist test waits past.
        SystemHost.addStream(second.audioUrl, 30_000)
        val tokens = mutableListOf<MediaSessionCompat.Token?>()
        // The Connection exists before the service, so the token reaches it once runStartedService
        // connects the bindings.
        AudioService.Connection(app).setOnToken { tokens += it }
        app.startService(AudioService.Control.newPlaylistIntent(app, listOf(first, second), index))
        service = SystemHost.runStartedService()
        // The last token the Connection received must be the one the service's binder returns.
        assertEquals((service.get().onBind(null) as AudioService.TokenBinder).token, tokens.last())
        return MediaSessionInteractor.Impl(app, tokens.last()!!)
    }

    @Test
    fun playsThePlaylistAndObeysTransportControls() {
        val interactor = startPlaylist(0)
        assertTrue(player.isPlaying)
        assertTrue(interactor.isPlaying)
        val metadata = interactor.metadata!!
        // Checks url, title, description and nav uri in one list, so a mismatch shows every field.
        assertEquals(listOf(first.audioUrl, "One", "First", "mln://nav/audio/1"),
                listOf(metadata.url, metadata.title, metadata.description, metadata.navUri.toString()))
        assertEquals(60_000L, metadata.duration)
        assertTrue(interactor.hasNext && interactor.canSeek)
        assertFalse(interactor.hasPrevious)

        interactor.playPause()
        idle()
        assertFalse(player.isPlaying || interactor.isPlaying)

        // Seeks while paused, so the position stays at exactly 10,000.
        interactor.seekTo(10_000)
        idle()
        assertEquals(10_000, player.currentPosition)
        assertEquals(10_000L, interactor.position)

        // Moving to the second entry also starts it playing, and leaves no next entry.
        interactor.skipToNext()
        idle()
        assertEquals(second.audioUrl, interactor.metadata!!.url)
        assertTrue(player.isPlaying && interactor.hasPrevious)
        assertFalse(interactor.hasNext)

        interactor.skipToPrevious()
        idle()
        assertEquals(first.audioUrl, interactor.metadata!!.url)
    }

    @Test
    fun theEndOfTheLastEntryStopsTheServiceAndEndsTheSession() {
        // Index 1 starts on the last entry, so its end finishes the playlist.
        val interactor = startPlaylist(1)
        var ended = false
        interactor.setListener(object : MediaSessionInteractor.Listener {
            override fun onSessionChanged() {}
            override fun onSessionEnded() { ended = true }
        })

        // 31,000 ms of looper time runs past the 30,000 ms entry.
        SystemHost.idleFor(31_000)
        assertFalse(interactor.isPlaying)
        // A service that stops itself is not destroyed by Robolectric, so destroyService does this
        // before the end is checked.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        SystemHost.destroyService(service)
        assertTrue(ended)
    }
}
