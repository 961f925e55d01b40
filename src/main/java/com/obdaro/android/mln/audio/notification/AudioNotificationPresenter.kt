/*
 * Drives the media notification from the session through an interactor and a passive View. attach
 * registers the presenter as the interactor's listener. Session changes re-render only while
 * showing is true, and turning showing off clears the notification and forgets the foreground
 * state. The button handlers pass straight to the interactor.
 */
package com.obdaro.android.mln.audio.notification

import com.obdaro.android.mln.audio.MediaSessionInteractor
import com.obdaro.mlndata.uri.MlnUri

/** Renders the session's state into the media notification while it is showing. */
class AudioNotificationPresenter(private val interactor: MediaSessionInteractor) : MediaSessionInteractor.Listener {
  interface View {
    fun setLoading(isLoading: Boolean)
    fun setActions(hasPrevious: Boolean, hasNext: Boolean, isPlaying: Boolean)
    fun setMetadata(icon: String?, title: String?, description: String?, navUri: MlnUri?)
    fun setReceiverEnabled(enable: Boolean)
    fun setPosition(position: Long?)
    fun setForeground(foreground: Boolean)
    fun updateNotification()
    fun clearNotification(stopForeground: Boolean)
  }

  private var view: View? = null
  /** Whether playing was on at the last render; null before the first one. */
  private var wasPlaying: Boolean? = null

  var showing = false
    set(value) {
      // Setting the same value again does nothing; true renders at once, and false clears the
      // notification along with the foreground.
      if (field == value) return
      field = value
      view?.setReceiverEnabled(value)
      if (value) {
        render()
      } else {
        // This is reset so the next render calls setForeground even when the playing state matches
        // the old one.
        wasPlaying = null
        view?.clearNotification(true)
      }
    }

  fun attach(view: View) {
    this.view = view
    interactor.setListener(this)
  }

  fun detach() {
    interactor.setListener(null)
    view = null
  }

  fun previous() = interactor.skipToPrevious()

  fun playPause() = interactor.playPause()

  fun next() = interactor.skipToNext()

  override fun onSessionChanged() {
    if (showing) render()
  }

  override fun onSessionEnded() {
    // When the session ends, the notification is hidden through the setter above.
    showing = false
  }

  private fun render() {
    val view = view ?: return
    val isPlaying = interactor.isPlaying
    val metadata = interactor.metadata
    view.setLoading(interactor.isLoading)
    view.setActions(interactor.hasPrevious, interactor.hasNext, isPlaying)
    view.setMetadata(metadata?.iconUrl, metadata?.title, metadata?.description, metadata?.navUri)
    // The position is shown only while playing; otherwise it is null.
    view.setPosition(if (isPlaying) interactor.position else null)
    // Example: the first render while paused finds null, so it calls setForeground(false); a
    // second paused render only updates the notification.
    if (isPlaying != wasPlaying) {
      wasPlaying = isPlaying
      view.setForeground(isPlaying)
    } else {
      view.updateNotification()
    }
  }
}
