/*
 * Plays a playlist of PlayableAudioEntry items that arrives in a start intent built by
 * Control.newPlaylistIntent. play() resets the MediaPlayer, prepares the entry asynchronously and
 * publishes buffering. The prepared listener then records the real duration and starts playback
 * through the session callback, and completion moves to the next entry or stops the service. Every
 * state change goes through publish, which passes the state, the position and whether a previous
 * or next entry exists to SimpleMediaSession. Bound clients get the session token through
 * TokenBinder, and AudioNotification calls back through the Listener methods to move the service
 * in and out of the foreground.
 */
package com.obdaro.android.mln.audio

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.MediaPlayer
import android.os.Binder
import android.os.IBinder
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.obdaro.android.mln.audio.data.PlayableAudioEntry
import com.obdaro.android.mln.audio.notification.AudioNotification
import com.obdaro.android.tools.data.AppColorUtils
import timber.log.Timber

/** Plays a playlist with MediaPlayer and publishes it on its media session. */
class AudioService : Service(), AudioNotification.Listener {
    object Control {
        /**
         * These are the extras that onStartCommand reads back.
         */
        internal const val EXTRA_PLAYLIST = "AudioService.EXTRA_PLAYLIST"
        internal const val EXTRA_INDEX = "AudioService.EXTRA_INDEX"

        /**
         * The list is copied into an ArrayList because the parcelable list extra takes one.
         */
        @JvmStatic fun newPlaylistIntent(context: Context, entries: List<PlayableAudioEntry>, index: Int): Intent =
                Intent(context, AudioService::class.java)
                        .putParcelableArrayListExtra(EXTRA_PLAYLIST, ArrayList(entries))
                        .putExtra(EXTRA_INDEX, index)
    }

    class TokenBinder(val token: MediaSessionCompat.Token) : Binder()

    /** Binds to the service while it runs and hands on its session token. */
    class Connection(context: Context) : ServiceConnection {
        private var token: MediaSessionCompat.Token? = null
        private var onToken: ((MediaSessionCompat.Token?) -> Unit)? = null

        init {
            // Flags 0 mean the binding never creates the service, so onServiceConnected fires only
            // once something has started it.
            context.bindService(Intent(context, AudioService::class.java), this, 0)
        }

        /** The callback gets the token at once when it is known, and again on each change. */
        fun setOnToken(callback: ((MediaSessionCompat.Token?) -> Unit)?) {
            onToken = callback
            token?.let { callback?.invoke(it) }
        }

        fun release(context: Context) {
            onToken = null
            context.unbindService(this)
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // A binder of another type yields a null token, which the callback treats like a
            // disconnect.
            token = (service as? TokenBinder)?.token
            onToken?.invoke(token)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            token = null
            onToken?.invoke(null)
        }
    }

    private val player = MediaPlayer()
    private lateinit var session: SimpleMediaSession
    private lateinit var notification: AudioNotification
    private var playlist: List<PlayableAudioEntry> = emptyList()
    private var index = 0
    /**
     * This stays false from each play() until the player reports prepared, and transport calls are
     * ignored meanwhile. MediaPlayer rejects start, pause and seek before it is prepared.
     */
    private var prepared = false

    /**
     * Transport controls reach this callback from controllers such as the dashboard and the
     * notification, and from media buttons.
     */
    private val callback = object : MediaSessionCompat.Callback() {
        override fun onPlay() {
            if (prepared) {
                player.start()
                publish(PlaybackStateCompat.STATE_PLAYING)
                notification.show()
            }
        }

        override fun onPause() {
            if (prepared) {
                player.pause()
                publish(PlaybackStateCompat.STATE_PAUSED)
            }
        }

        override fun onSkipToNext() {
            // With 3 entries at index 2, next is ignored; likewise, previous at index 0 is ignored
            // below.
            if (index + 1 < playlist.size) play(index + 1)
        }

        override fun onSkipToPrevious() {
            if (index > 0) play(index - 1)
        }

        override fun onSeekTo(pos: Long) {
            if (prepared) {
                player.seekTo(pos.toInt())
                // The target is published as the position because the player may not have reached
                // it yet; the state stays as it was.
                publish(if (player.isPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED, pos)
            }
        }

        override fun onStop() = stop()
    }

    override fun onCreate() {
        super.onCreate()
        player.setOnPreparedListener {
            prepared = true
            // A negative duration, as when none is known, becomes 0, which keeps seeking off.
            session.setEntry(playlist[index], player.duration.coerceAtLeast(0).toLong())
            // Playback starts through the same path as a user's play, so the state and the
            // notification follow.
            callback.onPlay()
        }
        player.setOnCompletionListener {
            // Completing the last entry stops playback and ends the service.
            if (index + 1 < playlist.size) play(index + 1) else stop()
        }
        session = SimpleMediaSession(this, callback)
        // The session must exist first, because the notification is built on its token.
        notification = AudioNotification(this, session.token, AppColorUtils.tintColor(), this)
    }

    /**
     * Every bind hands out the same session token.
     */
    override fun onBind(intent: Intent?): IBinder = TokenBinder(session.token)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val entries = intent?.getParcelableArrayListExtra<PlayableAudioEntry>(Control.EXTRA_PLAYLIST)
        // A start intent without a playlist leaves the current playlist and playback untouched.
        if (!entries.isNullOrEmpty()) {
            playlist = entries
            // The index must lie within the new playlist; it is 0 when absent.
            play(intent!!.getIntExtra(Control.EXTRA_INDEX, 0))
        }
        // Not sticky: the system does not recreate the service after the process is killed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        notification.release()
        player.release()
        session.release()
        super.onDestroy()
    }

    private fun play(index: Int) {
        this.index = index
        // This is cleared first, so transport calls between here and the prepared listener are
        // ignored.
        prepared = false
        val entry = playlist[index]
        Timber.i("Playing ${entry.title} - ${entry.audioUrl}")
        // reset returns the player to idle from any state, so a new data source can be set.
        player.reset()
        player.setDataSource(entry.audioUrl)
        player.prepareAsync()
        // A duration of 0 turns seeking off until the prepared listener publishes the real length.
        session.setEntry(entry, 0)
        publish(PlaybackStateCompat.STATE_BUFFERING)
        notification.show()
    }

    private fun stop() {
        prepared = false
        player.reset()
        publish(PlaybackStateCompat.STATE_STOPPED)
        // The player is only reset here; it is released in onDestroy.
        stopSelf()
    }

    /** The position is the player's unless given, as a seek's target is before the player reaches it. */
    private fun publish(state: Int, position: Long = if (prepared) player.currentPosition.toLong() else 0L) {
        session.setState(state, position, index > 0, index + 1 < playlist.size)
    }

    private val notificationManager: NotificationManager
        get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    override fun onForegroundChanged(notification: Notification, foreground: Boolean) {
        if (foreground) {
            // startForeground posts the notification under the service's id and keeps the service
            // in the foreground.
            startForeground(NOTIFICATION_ID, notification)
        } else {
            // Passing false leaves the notification posted, and notify then refreshes it with the
            // given content.
            stopForeground(false)
            notificationManager.notify(NOTIFICATION_ID, notification)
        }
    }

    override fun onUpdateNotification(notification: Notification) {
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    override fun onRemoveNotification(stopForeground: Boolean) {
        // Passing true also removes the foreground notification, and cancel then clears it by id.
        if (stopForeground) stopForeground(true)
        notificationManager.cancel(NOTIFICATION_ID)
    }
}

/**
 * The single id used for the service's notification in every startForeground, notify and cancel.
 */
private const val NOTIFICATION_ID = 1
