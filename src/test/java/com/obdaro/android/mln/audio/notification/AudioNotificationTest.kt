/*
 * Checks the notification that AudioService posts while a playlist plays. play starts a two-entry
 * playlist at its first entry and runs the service, optionally with an image url. The first test
 * follows the notification through playing, paused, dismissed and playing again, checking its
 * texts, actions, content intent and foreground state. The second loads the image from a file
 * through Picasso, and the third checks which broadcasts AudioNotificationReceiver passes on.
 */
package com.obdaro.android.mln.audio.notification

import android.app.Notification
import android.content.Intent
import com.obdaro.android.mln.SystemHost
import com.obdaro.android.mln.SystemHost.app
import com.obdaro.android.mln.SystemHost.idle
import com.obdaro.android.mln.app.activity.RouterActivity
import com.obdaro.android.mln.audio.AudioService
import com.obdaro.android.mln.audio.MediaSessionInteractor
import com.obdaro.android.mln.audio.data.PlayableAudioEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AudioNotificationTest {
    private fun play(imageUrl: String?): ServiceController<AudioService> {
        val entry = PlayableAudioEntry("http://localhost/1.mp3", "One", "First", imageUrl, "mln://nav/audio/1")
        // Only the first entry's stream is registered; these tests never move to the second.
        val next = PlayableAudioEntry("http://localhost/2.mp3", "Two", null, null, null)
        SystemHost.addStream(entry.audioUrl, 60_000)
        app.startService(AudioService.Control.newPlaylistIntent(app, listOf(entry, next), 0))
        return SystemHost.runStartedService()
    }

    private fun Notification.actionNames() = actions.map { it.title.toString() }

    @Test
    fun showsThePlayingEntryAndItsActionsControlPlayback() {
        val controller = play(null)
        val service = controller.get()

        // A playing service runs in the foreground with this notification.
        val playing = shadowOf(service).lastForegroundNotification
        assertFalse(shadowOf(service).isForegroundStopped)
        assertEquals("One", playing.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("First", playing.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Index 0 has no previous entry, so only PAUSE and NEXT are offered.
        assertEquals(listOf("PAUSE", "NEXT"), playing.actionNames())
        val content = shadowOf(playing.contentIntent).savedIntent
        assertEquals(RouterActivity::class.java.name, content.component!!.className)
        // The content intent opens RouterActivity at the entry's nav uri.
        assertEquals("mln://nav/audio/1", content.getStringExtra("RouterActivity.EXTRA_URI"))

        // Action 0 pauses. The service leaves the foreground, but the notification stays up with
        // PLAY in place of PAUSE.
        playing.actions[0].actionIntent.send()
        idle()
        assertFalse(SystemHost.player(controller).isPlaying)
        assertTrue(shadowOf(service).isForegroundStopped)
        val paused = SystemHost.notification()!!
        assertEquals(listOf("PLAY", "NEXT"), paused.actionNames())

        // Dismissing the paused notification removes it.
        paused.deleteIntent.send()
        idle()
        assertNull(SystemHost.notification())

        // Playing again through the session returns the service to the foreground.
        MediaSessionInteractor.Impl(app, (service.onBind(null) as AudioService.TokenBinder).token).playPause()
        idle()
        assertFalse(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun theStationIconFromAFileBecomesTheLargeIcon() {
        val icon = File(app.cacheDir, "icon.png")
        // Copies the asset to a file, so the image arrives through a file URI.
        app.assets.open("station.png").use { input -> icon.outputStream().use { input.copyTo(it) } }
        val service = play(icon.toURI().toString()).get()

        // Picasso loads on its own threads, so this waits up to 10 s for the large icon.
        SystemHost.settle { SystemHost.notification()?.getLargeIcon() != null }
        assertNotNull(SystemHost.notification()!!.getLargeIcon())
        assertFalse(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun theReceiverForwardsItsOwnActionsOnly() {
        val received = mutableListOf<String>()
        val listener = object : AudioNotificationReceiver.Listener {
            override fun onAction(name: String) { received += name }
        }
        // The receiver passes on only the action names in its list.
        val receiver = AudioNotificationReceiver(listener, listOf("own"))

        receiver.onReceive(app, Intent("own"))
        receiver.onReceive(app, Intent("other"))
        // An intent with no action is ignored as well.
        receiver.onReceive(app, Intent())
        assertEquals(listOf("own"), received)
    }
}
