/*
 * Turns the media session's MediaMetadataCompat into a plain AudioMetadata value, taking url,
 * title, subtitle and icon from its description, the navigation link from a custom string key, and
 * the duration from the standard duration key.
 */
package com.obdaro.android.mln.audio.data

import android.support.v4.media.MediaMetadataCompat
import com.obdaro.android.mln.audio.SimpleMediaSession
import com.obdaro.mlndata.uri.MlnNavUri
import com.obdaro.mlndata.uri.MlnUri

/** Container which holds the important information about a piece of currently playing audio. */
data class AudioMetadata(
    val url: String,
    val title: String?,
    val description: String?,
    val iconUrl: String?,
    val navUri: MlnUri?,
    val duration: Long,
) {
    companion object {
        /**
         * Returns null when no metadata is given. The subtitle fills description, and navUri stays
         * null unless the METADATA_AUDIO_NAV_URL string is present, in which case it is parsed
         * with MlnNavUri.parseUri.
         */
        @JvmStatic fun from(metadata: MediaMetadataCompat?): AudioMetadata? {
            return metadata?.run {
                AudioMetadata(
                    description.mediaUri.toString(),
                    description.title?.toString(),
                    description.subtitle?.toString(),
                    description.iconUri?.toString(),
                    getString(SimpleMediaSession.METADATA_AUDIO_NAV_URL)?.let { MlnNavUri.parseUri(it) as MlnNavUri },
                    getLong(MediaMetadataCompat.METADATA_KEY_DURATION))
            }
        }
    }
}
