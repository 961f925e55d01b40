/*
 * Runs the whole app once in Robolectric and shows the result instead of asserting anything. It
 * launches the activity, taps the station control, and uses SystemHost to run the audio service
 * that the tap starts. It then opens the dashboard, waits for the notification's image, prints the
 * texts on screen and in the notification, and draws the window into a PNG file. The calls depend
 * on their order: the stream must be known before the service runs, and the service must run
 * before the dashboard and notification have anything to show.
 */
package com.obdaro.android.mln

import android.app.Notification
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.Button
import com.obdaro.android.mln.SystemHost.app
import com.obdaro.android.mln.SystemHost.texts
import com.obdaro.android.mln.app.activity.RouterActivity
import com.obdaro.android.mln.audio.views.StreamingAudioView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start in Robolectric, its host here, outside the suite: `mvn test -Dtest=Start`. It launches RouterActivity,
 * taps play, prints what the screen and the notification show and saves the window to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        // Uses the launch intent from the package manager, so the activity starts as it would from
        // the launcher.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(RouterActivity::class.java, launch).setup().get()
        val content = activity.findViewById<android.view.View>(android.R.id.content)
        println("Station screen: ${texts(content)}")

        // Registers the station url before the service prepares it, so the shadow player knows it.
        // 3,600,000 ms is one hour, so playback does not end during the run.
        SystemHost.addStream(app.getString(R.string.station_audio_url), 3_600_000)
        (activity.findViewById<StreamingAudioView>(R.id.streaming_audio_view).getChildAt(1) as Button).performClick()
        // The click only records a service intent; this builds the service from it and lets
        // playback begin.
        SystemHost.runStartedService()
        // The first options item toggles the audio dashboard.
        activity.onMenuItemSelected(0, shadowOf(activity).optionsMenu.getItem(0))
        // Waits up to 10 s for the image that Picasso loads on its own threads.
        SystemHost.settle { SystemHost.notification()?.getLargeIcon() != null }
        println("After play, screen and dashboard: ${texts(content)}")

        val notification = SystemHost.notification()!!
        println("Notification: ${notification.extras.getCharSequence(Notification.EXTRA_TITLE)} / " +
                "${notification.extras.getCharSequence(Notification.EXTRA_TEXT)}, actions ${notification.actions.map { it.title }}")

        val window = activity.window.decorView
        // The bitmap takes the decor view's size. GraphicsMode NATIVE makes draw produce real
        // pixels.
        val picture = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(picture))
        // The path is relative to the working directory. PNG is lossless, so the quality of 100
        // has no effect.
        File("target/start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window saved to target/start.png")
    }
}
