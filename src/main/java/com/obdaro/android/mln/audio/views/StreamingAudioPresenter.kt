/*
 * Binds the play button of one stream url to whatever session exists. The interactor is set and
 * cleared from outside and may be null, and both attach and setInteractor re-render.
 */
package com.obdaro.android.mln.audio.views

import com.obdaro.android.mln.audio.MediaSessionInteractor

/** Plays or pauses one stream: through the session when it holds this stream, else by starting it. */
class StreamingAudioPresenter(private val audioUrl: String) : MediaSessionInteractor.Listener {
    interface View {
        fun startAudio()
        fun setPlaying(isPlaying: Boolean)
    }

    private var view: View? = null
    private var interactor: MediaSessionInteractor? = null

    private val holdsStream: Boolean
        get() = interactor?.metadata?.url == audioUrl

    fun attach(view: View) {
        this.view = view
        render()
    }

    fun detach() {
        view = null
    }

    fun setInteractor(interactor: MediaSessionInteractor?) {
        // The old interactor is unhooked first, so only one interactor reports here.
        this.interactor?.setListener(null)
        this.interactor = interactor
        interactor?.setListener(this)
        render()
    }

    fun togglePlayPause() {
        val interactor = interactor
        // When no session holds this url, the view starts playback itself.
        if (interactor != null && holdsStream) interactor.playPause() else view?.startAudio()
    }

    override fun onSessionChanged() = render()

    override fun onSessionEnded() = setInteractor(null)

    private fun render() {
        // Playing is shown only for this stream; while another url plays, the button shows play.
        view?.setPlaying(holdsStream && interactor?.isPlaying == true)
    }
}
