/*
 * Fills in what the device's system would do, so that app tests can drive playback end to end.
 * addStream registers a url with the shadow player, and it must come before the service prepares
 * that url. runStartedService takes the last recorded startService intent, builds AudioService
 * from it and hands its binder to every binding the app holds. destroyService reverses this. The
 * remaining helpers read state back (the player, the notification, on-screen texts) or advance the
 * main looper, either once or until a condition holds.
 */
package com.obdaro.android.mln

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obdaro.android.mln.audio.AudioService
import com.obdaro.android.mln.audio.data.PlayableAudioEntry
import com.obdaro.android.mln.kotlin.allViews
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** Does the system's part that Robolectric leaves out: the network stream, and running the service that the app starts. */
object SystemHost {
    val app: Application
        get() = RuntimeEnvironment.getApplication()
    /**
     * The package is written out, and it must match the app's package for bindService lookups to
     * reach this binder.
     */
    private val service = ComponentName("com.obdaro.android.mln", AudioService::class.java.name)

    /** Stands in for the stream at [url]: it prepares at once and ends after [durationMs]. */
    fun addStream(url: String, durationMs: Int) =
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(durationMs, 0))

    /** The urls of the playlist that the app started last. */
    fun startedPlaylist() = shadowOf(app).allStartedServices.last()
            .getParcelableArrayListExtra<PlayableAudioEntry>(AudioService.Control.EXTRA_PLAYLIST)!!.map { it.audioUrl }

    /** Runs the service that the app started last, connects the app's bindings to it and lets it prepare. */
    fun runStartedService(): ServiceController<AudioService> {
        val intent = shadowOf(app).allStartedServices.last()
        // The service is created and bound before startCommand, so connections exist when it
        // begins to play.
        val controller = Robolectric.buildService(AudioService::class.java, intent).create()
        val binder = controller.get().onBind(intent)
        // Sets the binder that later bindService calls for this component receive.
        shadowOf(app).setComponentNameAndServiceForBindService(service, binder)
        // Bindings made before the service existed are told of it here by hand.
        shadowOf(app).boundServiceConnections.forEach { it.onServiceConnected(service, binder) }
        // Flags 0 and start id 1 deliver the intent to onStartCommand.
        controller.startCommand(0, 1)
        idle()
        return controller
    }

    /** Destroys the service, as the system does once it stops itself, and tells the app's bindings. */
    fun destroyService(controller: ServiceController<AudioService>) {
        // Destroys the service before disconnecting, so the app's connections hear of the loss
        // after the service has ended.
        controller.destroy()
        shadowOf(app).boundServiceConnections.forEach { it.onServiceDisconnected(service) }
        idle()
    }

    /**
     * Reads the private field "player" by reflection, so renaming that field breaks every caller.
     */
    fun player(controller: ServiceController<AudioService>): MediaPlayer = ReflectionHelpers.getField(controller.get(), "player")

    /**
     * Collects the texts depth first in child order; allViews gives direct children only, so the
     * recursion reaches nested views.
     */
    fun texts(view: View): List<String> = if (view is ViewGroup) view.allViews().asSequence().flatMap { texts(it) }.toList()
            else listOfNotNull((view as? TextView)?.text?.toString())

    /**
     * Reads notification id 1, and gives null when it was never posted or has been cancelled.
     */
    fun notification(): Notification? =
            shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(1)

    /** Lets Picasso's threads load images, which come back through the main looper, until [done] or 10 s pass. */
    fun settle(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        // Checks the condition before each round, so a condition that already holds returns at
        // once. The real sleep lets background threads run, and idleFor then moves the looper
        // clock 100 ms and runs what they posted.
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            idleFor(100)
        }
    }

    /**
     * Runs only the main-looper tasks that are due now, without moving the clock.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}
