/*
 * Wraps the MediaSessionCompat that AudioService owns. setEntry turns a playlist entry and its
 * duration into metadata, and setState turns a playback state into the actions that clients may
 * offer. The duration stored by setEntry decides, in every later setState, whether seeking is
 * allowed, so setEntry must come before the setState it applies to. The session is active from
 * construction until release.
 */
package com.obdaro.android.mln.audio

import android.content.Context
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.obdaro.android.mln.audio.data.PlayableAudioEntry

/** The media session that AudioService owns: it publishes the playing entry and the playback state. */
class SimpleMediaSession(context: Context, callback: MediaSessionCompat.Callback) {
    companion object {
        /**
         * A custom key carries the entry's nav url beside the standard metadata keys.
         */
        const val METADATA_AUDIO_NAV_URL = "com.obdaro.android.mln.audio.METADATA_AUDIO_NAV_URL"
    }

    private val session = MediaSessionCompat(context, SimpleMediaSession::class.java.simpleName).apply {
        // With these flags, media buttons and transport controls reach the given callback.
        setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
        setCallback(callback)
        // The session is active from the start, so controllers and media buttons reach it at once.
        isActive = true
    }
    /**
     * The last duration given to setEntry, kept for the action check in setState.
     */
    private var duration = 0L

    val token: MediaSessionCompat.Token
        get() = session.sessionToken

    /** A duration of 0 means unknown, as for a live stream. */
    fun setEntry(entry: PlayableAudioEntry, duration: Long) {
        this.duration = duration
        session.setMetadata(MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, entry.audioUrl)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, entry.title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, entry.description)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, entry.imageUrl)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                .putString(METADATA_AUDIO_NAV_URL, entry.navUrl)
                .build())
    }

    fun setState(state: Int, position: Long, hasPrevious: Boolean, hasNext: Boolean) {
        var actions = PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
                PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_STOP
        // Example: a track of 180000 ms allows seeking; a live stream published with 0 does not.
        if (duration > 0) actions = actions or PlaybackStateCompat.ACTION_SEEK_TO
        if (hasPrevious) actions = actions or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
        if (hasNext) actions = actions or PlaybackStateCompat.ACTION_SKIP_TO_NEXT
        // A speed of 1 only while playing lets controllers advance the position with time; in any
        // other state the position stays fixed.
        val speed = if (state == PlaybackStateCompat.STATE_PLAYING) 1f else 0f
        session.setPlaybackState(PlaybackStateCompat.Builder().setActions(actions).setState(state, position, speed).build())
    }

    fun release() {
        session.release()
    }
}
