/*
 * Hosts the station screen and, whenever the audio service is running, a dashboard fragment
 * stacked over it in the content view. IntentBuilder packs a timestamp, an optional uri string and
 * its source into extras, and onNewIntent reads them back. onCreate adds the station, then opens
 * an AudioService.Connection whose token callback adds the dashboard on a token and removes it on
 * null. onDestroy releases that connection, so the two calls must stay paired. Every fragment
 * change uses commitAllowingStateLoss, because service callbacks can land after the state is
 * saved, where a plain commit would throw.
 */
package com.obdaro.android.mln.app.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v4.media.session.MediaSessionCompat
import com.obdaro.android.mln.R
import com.obdaro.android.mln.audio.AudioService
import com.obdaro.android.mln.audio.data.PlayableAudioEntry
import com.obdaro.android.mln.audio.views.AudioDashboardFragment
import com.obdaro.android.mln.audio.views.StreamingAudioFragment
import com.obdaro.mlndata.uri.MlnUri
import timber.log.Timber

/** The launcher: shows the station and, while a media session runs, the audio dashboard. */
class RouterActivity : FragmentActivity(), AudioDashboardFragment.DashboardHost {
    /**
     * The timestamp goes into every intent as given; uri and source go out as null extras unless
     * setUri was called.
     */
    class IntentBuilder(private val timestamp: Long) {
        private var resumeApp = false
        private var uri: MlnUri? = null
        private var source: String? = null

        /** Opens the app as it was, as the launcher does. */
        fun resumeApp(resume: Boolean) = apply { resumeApp = resume }

        fun setUri(uri: MlnUri, source: String) = apply {
            this.uri = uri
            this.source = source
        }

        fun createIntent(context: Context): Intent = Intent(context, RouterActivity::class.java).apply {
            // Adding MAIN with the LAUNCHER category makes the intent match the one the launcher
            // sends.
            if (resumeApp) {
                action = Intent.ACTION_MAIN
                addCategory(Intent.CATEGORY_LAUNCHER)
            }
            putExtra(EXTRA_TIMESTAMP, timestamp)
            // The uri travels in its string form, which onNewIntent compares with the station's
            // nav url.
            putExtra(EXTRA_URI, uri?.toString())
            putExtra(EXTRA_SOURCE, source)
        }
    }

    private companion object {
        const val EXTRA_TIMESTAMP = "RouterActivity.EXTRA_TIMESTAMP"
        const val EXTRA_URI = "RouterActivity.EXTRA_URI"
        const val EXTRA_SOURCE = "RouterActivity.EXTRA_SOURCE"
        const val TAG_STATION = "station"
        const val TAG_DASHBOARD = "audio_dashboard"
    }

    private lateinit var connection: AudioService.Connection

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showStation()
        // The connection binds in its constructor; the callback set on the next line fires at once
        // only if a token is already known.
        connection = AudioService.Connection(this)
        connection.setOnToken { onToken(it) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // An intent without a uri, such as a plain resume, only replaces the stored intent.
        val uri = intent.getStringExtra(EXTRA_URI) ?: return
        // A missing timestamp is logged as 0.
        Timber.i("Opening $uri from ${intent.getStringExtra(EXTRA_SOURCE)} at ${intent.getLongExtra(EXTRA_TIMESTAMP, 0)}")
        // Only the station's own nav url opens anything, and showStation does nothing when the
        // station fragment already exists.
        if (uri == getString(R.string.station_nav_url)) showStation() else Timber.w("Nothing to open for $uri")
    }

    override fun onDestroy() {
        // Releasing drops the callback before unbinding, so no late token touches the fragments of
        // a destroyed activity.
        connection.release(this)
        super.onDestroy()
    }

    override fun onRemoveDashboard(dashboard: AudioDashboardFragment) {
        supportFragmentManager.beginTransaction().remove(dashboard).commitAllowingStateLoss()
    }

    /** The station is the app's one screen: it is added once, under the dashboard. */
    private fun showStation() {
        // The tag check prevents a second station when the fragment manager has restored one after
        // recreation.
        if (supportFragmentManager.findFragmentByTag(TAG_STATION) != null) return
        val station = PlayableAudioEntry(getString(R.string.station_audio_url), getString(R.string.station_title),
                getString(R.string.station_description), getString(R.string.station_image_url),
                getString(R.string.station_nav_url))
        supportFragmentManager.beginTransaction()
                .add(android.R.id.content, StreamingAudioFragment.newInstance(station), TAG_STATION)
                .commitAllowingStateLoss()
    }

    /** A token adds the dashboard; losing the service removes it, even while it is hidden. */
    private fun onToken(token: MediaSessionCompat.Token?) {
        // A token that arrives while a dashboard exists changes nothing, so repeated connections
        // never stack dashboards.
        val dashboard = supportFragmentManager.findFragmentByTag(TAG_DASHBOARD) as AudioDashboardFragment?
        if (token == null) {
            dashboard?.let { onRemoveDashboard(it) }
        } else if (dashboard == null) {
            // The dashboard is added after the station into the same container, so it draws above
            // it.
            supportFragmentManager.beginTransaction()
                    .add(android.R.id.content, AudioDashboardFragment.newInstance(token), TAG_DASHBOARD)
                    .commitAllowingStateLoss()
        }
    }
}
