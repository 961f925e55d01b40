/*
 * Shows one streaming audio entry and lets the user play or pause it. The entry arrives as a
 * parcelable argument, its URL seeds a presenter, and the inflated custom view forwards control
 * clicks to that presenter. The presenter is attached between onStart and onStop and calls back
 * through startAudio and setPlaying. An AudioService connection is opened once the view exists,
 * delivers media session tokens while the fragment is started, and is released in onDestroy.
 */
package com.obdaro.android.mln.audio.views

import android.content.Context
import android.os.Bundle
import android.support.v4.media.session.MediaSessionCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.obdaro.android.mln.R
import com.obdaro.android.mln.audio.AudioService
import com.obdaro.android.mln.audio.MediaSessionInteractor
import com.obdaro.android.mln.audio.data.PlayableAudioEntry
import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment
import com.obdaro.android.tools.data.AppColorUtils
import com.obdaro.mlndata.content.SubcategoryType
import timber.log.Timber

class StreamingAudioFragment : SubcategoryBaseFragment(), StreamingAudioPresenter.View {

    companion object {

        /**
         * Key under which newInstance stores the entry and onCreate reads it back.
         */
        private const val ARGS_AUDIO_ENTRY = "StreamingAudioFragment.ARGS_AUDIO_ENTRY"

        @JvmStatic
        fun newInstance(audioEntry: PlayableAudioEntry) = StreamingAudioFragment().apply {
            arguments = Bundle().apply {
                putParcelable(ARGS_AUDIO_ENTRY, audioEntry)
            }
        }

    }

    private lateinit var audioEntry: PlayableAudioEntry
    private lateinit var presenter: StreamingAudioPresenter
    private lateinit var audioView: StreamingAudioView
    private var audioConnection: AudioService.Connection? = null

    // region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment created without newInstance has no entry, so it fails here rather than later.
        audioEntry = arguments?.getParcelable(ARGS_AUDIO_ENTRY)
                ?: throw IllegalStateException("Unable to create streaming audio fragment without a playable entry")

        presenter = StreamingAudioPresenter(audioEntry.audioUrl)
    }

    override fun onCreateView(
            inflater: LayoutInflater?,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        val view = inflater!!.inflate(R.layout.fragment_streaming_audio, container, false)
        // as? gives null for a missing view or one of another type, so both cases throw with the
        // resource entry name.
        audioView = view.findViewById(R.id.streaming_audio_view) as? StreamingAudioView
                ?: throw IllegalStateException("Unable to find view with id " +
                        "${view.resources.getResourceEntryName(R.id.streaming_audio_view)} " +
                        "and type ${StreamingAudioView::class.java.simpleName}")

        return view
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        audioView.setStationImage(audioEntry.imageUrl)
        audioView.setTint(AppColorUtils.tintColor())
        audioView.setOnControlClickListener { presenter.togglePlayPause() }

        // An existing connection is kept when the view is recreated, so each fragment instance
        // opens one connection.
        audioConnection = audioConnection ?: AudioService.Connection(activity)
    }

    override fun onStart() {
        super.onStart()
        presenter.attach(this)
        // Each token delivered while started rebuilds the presenter's interactor; a null token
        // clears it.
        audioConnection?.setOnToken { token ->
            activity?.run {
                updateInteractor(this, token)
            }

        }
    }

    override fun onStop() {
        super.onStop()
        // The callback is cleared before detaching, so no token reaches the presenter while it has
        // no view.
        audioConnection?.setOnToken(null)
        presenter.detach()
    }

    override fun onDestroy() {
        super.onDestroy()
        val activity = activity
        val connection = audioConnection
        // Release needs a context; without the activity the connection is only logged, not
        // released.
        if (activity != null && connection != null) {
            connection.release(activity)
        } else {
            Timber.w("Leaked AudioService.Connection because onDestroy didn't have access to the context")
        }
    }
    // endregion

    // region Implementation
    override fun startAudio() {
        Timber.i("Loading new playlist in startAudio for ${audioEntry.title} - ${audioEntry.audioUrl}")
        activity?.apply {
            // A one-item playlist starting at index 0, so the service plays this entry.
            val intent = AudioService.Control.newPlaylistIntent(
                    this,
                    listOf(audioEntry),
                    0)
            startService(intent)
        } ?: throw IllegalStateException("Unable to startAudio without being attached to the context")
    }

    override fun setPlaying(isPlaying: Boolean) {
        audioView.setPlaying(isPlaying)
    }

    override fun getSubcatType(): SubcategoryType {
        return SubcategoryType.AUDIO_STREAM
    }

    fun updateInteractor(context: Context, token: MediaSessionCompat.Token?) {
        // The token is wrapped in an interactor bound to the given context, or the interactor is
        // cleared when the token is null.
        presenter.setInteractor(if (token != null) MediaSessionInteractor.Impl(context, token) else null)
    }
    // endregion
}
