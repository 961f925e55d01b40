/*
 * Drives RouterActivity's audio controls with SystemHost standing in for the system. The first
 * test taps the station control and checks that the button text follows the service's play state.
 * The second starts a two-entry playlist directly and follows it through the dashboard panel,
 * covering skip, seek and closing. It then checks that the station control starts the station when
 * another stream is loaded, and that the dashboard is removed once the service is destroyed.
 */
package com.obdaro.android.mln.app.activity

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import com.obdaro.android.mln.R
import com.obdaro.android.mln.SystemHost
import com.obdaro.android.mln.SystemHost.app
import com.obdaro.android.mln.SystemHost.idle
import com.obdaro.android.mln.SystemHost.idleFor
import com.obdaro.android.mln.SystemHost.texts
import com.obdaro.android.mln.audio.AudioService
import com.obdaro.android.mln.audio.data.PlayableAudioEntry
import com.obdaro.android.mln.audio.views.AudioDashboardFragment
import com.obdaro.android.mln.audio.views.StreamingAudioView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RouterActivityTest {
    /**
     * The station's playlist: a single url, which startedPlaylist must match exactly.
     */
    private val station = listOf("http://localhost:8000/live.mp3")
    /**
     * JUnit makes a new instance for each test, so every test gets a freshly set-up activity.
     */
    private val activity = Robolectric.buildActivity(RouterActivity::class.java).setup().get()

    /**
     * Child 1 of the streaming view is its play/pause button.
     */
    private fun control() = activity.findViewById<StreamingAudioView>(R.id.streaming_audio_view).getChildAt(1) as Button

    /**
     * Null while the dashboard fragment has not been added or has been removed.
     */
    private fun dashboard() = activity.supportFragmentManager.findFragmentByTag("audio_dashboard") as AudioDashboardFragment?

    private fun toggleDashboard() {
        activity.onMenuItemSelected(0, shadowOf(activity).optionsMenu.getItem(0))
        // Gives the toggle 400 ms of looper time before the visibility is checked.
        idleFor(400)
    }

    @Test
    fun theStationPlaysAndPausesFromItsControl() {
        assertEquals("Play", control().text)

        // The click only records the service intent; the stream is added and the service run
        // afterwards.
        control().performClick()
        assertEquals(station, SystemHost.startedPlaylist())
        SystemHost.addStream(station[0], 600_000)
        val service = SystemHost.runStartedService()
        assertEquals("Pause", control().text)

        control().performClick()
        // The pause reaches the player through the session, so the looper must run first.
        idle()
        assertEquals("Play", control().text)
        assertFalse(SystemHost.player(service).isPlaying)
    }

    @Test
    fun theDashboardFollowsAndControlsTheSession() {
        // Arguments in order: url, title, author, then two nulls.
        val first = PlayableAudioEntry("http://localhost/1.mp3", "One", "Author one", null, null)
        val second = PlayableAudioEntry("http://localhost/2.mp3", "Two", "Author two", null, null)
        SystemHost.addStream(first.audioUrl, 60_000)
        SystemHost.addStream(second.audioUrl, 60_000)
        // Starts the playlist without the station control, so the session holds streams other than
        // the station's.
        app.startService(AudioService.Control.newPlaylistIntent(app, listOf(first, second), 0))
        val service = SystemHost.runStartedService()
        val panel = activity.findViewById<ViewGroup>(R.id.content_root)
        assertEquals(View.GONE, panel.visibility)

        toggleDashboard()
        assertEquals(View.VISIBLE, panel.visibility)
        // The panel's first two texts are the entry's title and author.
        assertEquals(listOf("One", "Author one"), texts(panel).take(2))

        activity.findViewById<View>(R.id.nextButton).performClick()
        idle()
        assertEquals(listOf("Two", "Author two"), texts(panel).take(2))

        // Child 4 of the panel is its seek bar.
        val seekBar = panel.getChildAt(4) as SeekBar
        // Calls the listener in the order a drag would (start, move to 20,000 ms, stop), so the
        // seek is sent on release.
        dashboard()!!.run {
            onStartTrackingTouch(seekBar)
            onProgressChanged(seekBar, 20_000, true)
            onStopTrackingTouch(seekBar)
        }
        idle()
        // Allows 500 ms of slack around the 20,000 ms seek.
        assertEquals(20_000.0, SystemHost.player(service).currentPosition.toDouble(), 500.0)
        idleFor(2_000)
        // After 2,000 ms more of looper time the bar has moved past 21,000, which shows it follows
        // the playing position.
        assertTrue(seekBar.progress >= 21_000)

        // Tapping outside the panel closes it.
        activity.findViewById<View>(R.id.dash_click_out).performClick()
        idleFor(400)
        assertEquals(View.GONE, panel.visibility)

        // The session holds another stream, so the station's control starts the station.
        control().performClick()
        assertEquals(station, SystemHost.startedPlaylist())

        // Opens the dashboard before destroying the service, so its removal comes from the session
        // ending.
        toggleDashboard()
        SystemHost.destroyService(service)
        assertNull(dashboard())
    }
}
