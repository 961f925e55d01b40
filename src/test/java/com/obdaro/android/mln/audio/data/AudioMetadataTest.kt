/*
 * Checks that AudioMetadata.from maps MediaMetadataCompat keys to its fields. The nav url is
 * parsed into an MlnNavUri, a missing key gives null or 0, and a null argument gives null.
 */
package com.obdaro.android.mln.audio.data

import android.support.v4.media.MediaMetadataCompat
import com.obdaro.android.mln.audio.SimpleMediaSession
import com.obdaro.mlndata.uri.MlnNavUri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AudioMetadataTest {
    @Test
    fun readsTheSessionMetadata() {
        val full = AudioMetadata.from(MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, "http://localhost/a.mp3")
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, "Title")
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "Text")
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, "file:///icon.png")
                .putString(SimpleMediaSession.METADATA_AUDIO_NAV_URL, "mln://nav/audio/a")
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 5000)
                .build())!!
        // Passes full.navUri back in because MlnUri defines no equals, so a newly parsed uri would
        // not compare equal.
        assertEquals(AudioMetadata("http://localhost/a.mp3", "Title", "Text", "file:///icon.png", full.navUri, 5000), full)
        assertTrue(full.navUri is MlnNavUri)
        assertEquals("mln://nav/audio/a", full.navUri.toString())

        val bare = AudioMetadata.from(MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, "http://localhost/b.mp3").build())!!
        // With only the media uri set, the nav uri is null and the duration defaults to 0.
        assertNull(bare.navUri)
        assertEquals(0L, bare.duration)

        assertNull(AudioMetadata.from(null))
    }
}
