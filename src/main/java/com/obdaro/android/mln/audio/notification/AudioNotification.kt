/*
 * Shows the media session's playback as a media-style notification and turns its button presses
 * back into player commands. AudioNotificationPresenter drives this class through the View
 * methods, which edit one shared builder and style. setForeground, updateNotification and
 * clearNotification then hand a built Notification, or a removal request, to the Listener. Button
 * taps come back as broadcasts through AudioNotificationReceiver to onAction. Large icons load
 * through PicassoCachingTarget, which calls onImageUpdate to repost the notification.
 */
package com.obdaro.android.mln.audio.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.support.annotation.ColorInt
import android.support.annotation.DrawableRes
import android.support.v4.media.session.MediaSessionCompat
import android.support.v7.app.NotificationCompat
import android.util.SparseArray
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.activity.RouterActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.audio.MediaSessionInteractor
import com.obdaro.android.tools.picasso.PicassoCachingTarget
import com.obdaro.mlndata.uri.MlnUri
import timber.log.Timber

/**
 * The AudioNotification takes the playback state and presents it in a notification using
 * the MediaStyleNotification protocol
 */
class AudioNotification(
    private val context: Context,
    token: MediaSessionCompat.Token,
    @ColorInt private val color: Int,
    private val listener: Listener
) : AudioNotificationPresenter.View, PicassoCachingTarget.Listener, AudioNotificationReceiver.Listener {
  /**
   * Each action has its own request code, so each one gets a separate broadcast PendingIntent.
   * CLOSE has no drawable because it is only used as the delete and cancel intent, never as a
   * button.
   */
  enum class Actions(val requestCode: Int, @DrawableRes val drawable: Int) {
    PREVIOUS(R.id.pi_media_previous, R.drawable.ic_action_playback_prev),
    PLAY(R.id.pi_media_play, R.drawable.ic_action_playback_play),
    PAUSE(R.id.pi_media_pause, R.drawable.ic_action_playback_pause),
    NEXT(R.id.pi_media_next, R.drawable.ic_action_playback_next),
    CLOSE(R.id.pi_media_delete, 0);

    /**
     * Unique broadcast action string per constant: the enum's canonical class name, a dot, then
     * the constant name, so onAction can map a received string back with fromActionName.
     */
    val actionName = javaClass.canonicalName + "." + name
    fun getPending(context: Context): PendingIntent {
      val intent = Intent(actionName).setPackage(context.packageName)
      // FLAG_CANCEL_CURRENT discards any earlier PendingIntent with the same request code and
      // makes a fresh one.
      return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT)
    }

    companion object {
      fun fromActionName(name: String): Actions? {
        for (action in values()) {
          if (action.actionName == name) return action
        }

        return null
      }
    }
  }

  interface Listener {
    fun onForegroundChanged(notification: Notification, foreground: Boolean)
    fun onUpdateNotification(notification: Notification)
    fun onRemoveNotification(stopForeground: Boolean)
  }

  /**
   * Creates every action's PendingIntent once, keyed by request code, so rebuilding the action
   * list never creates new intents.
   */
  private class IntentCache(context: Context) {
    private val cache = SparseArray<PendingIntent>()

    init {
      for (action in Actions.values()) {
        cache.put(action.requestCode, action.getPending(context))
      }
    }

    operator fun get(action: Actions): PendingIntent {
      return cache[action.requestCode]
    }

    fun addAction(action: Actions, builder: NotificationCompat.Builder) {
      builder.addAction(action.drawable, action.name, get(action))
    }
  }

  private val intentCache = IntentCache(context)
  /**
   * Listens for every action name, including CLOSE, which the delete and cancel intents broadcast.
   */
  private val receiver = AudioNotificationReceiver(this, Actions.values().map { it.actionName })
  private val largeIcon = PicassoCachingTarget(this, 192, 192)
  private val notificationBuilder: NotificationCompat.Builder
  private val style: NotificationCompat.MediaStyle
  private val presenter: AudioNotificationPresenter

  val isShowing: Boolean
    get() = presenter.showing

  fun show() {
    presenter.showing = true
  }
  fun release() {
    presenter.showing = false
    presenter.detach()
  }

  override fun setLoading(isLoading: Boolean) {
    if (isLoading) {
      notificationBuilder.setSubText("Loading...")
    } else {
      notificationBuilder.setSubText(null)
    }
  }

  override fun setActions(hasPrevious: Boolean, hasNext: Boolean, isPlaying: Boolean) {

    // Clears the builder's actions first so each call rebuilds the row instead of adding to it.
    notificationBuilder.mActions.clear()
    if (hasPrevious) {
      intentCache.addAction(Actions.PREVIOUS, notificationBuilder)
      // Index of play/pause in the compact view: it is at 1 when PREVIOUS comes before it,
      // otherwise at 0.
      style.setShowActionsInCompactView(1)
    } else {
      style.setShowActionsInCompactView(0)
    }

    intentCache.addAction(if (isPlaying) Actions.PAUSE else Actions.PLAY, notificationBuilder)

    if (hasNext) {
      intentCache.addAction(Actions.NEXT, notificationBuilder)
    }
  }

  override fun setMetadata(icon: String?, title: String?, description: String?, navUri: MlnUri?) {
    notificationBuilder
        .setLargeIcon(largeIcon.getImage(context, icon))
        .setContentText(description)
        .setContentTitle(title)
        .setContentIntent(createContentIntent(navUri))
  }

  override fun setReceiverEnabled(enable: Boolean) {
    if (enable) receiver.connect(context) else receiver.disconnect(context)
  }

  override fun setPosition(position: Long?) {
    // For position 30000 the notification "when" is now minus 30 s, so the chronometer starts at
    // 0:30. A null position gives 0, which hides both the time and the chronometer.
    val startTime = if (position != null) System.currentTimeMillis() - position else 0L
    notificationBuilder
        .setWhen(startTime)
        .setShowWhen(startTime > 0)
        .setUsesChronometer(startTime > 0)


  }

  /**
   * When in the foreground the notification is ongoing and has no cancel button. The listener gets
   * a freshly built notification along with the new state.
   */
  override fun setForeground(foreground: Boolean) {
    notificationBuilder.setOngoing(foreground)
    style.setShowCancelButton(!foreground)

    listener.onForegroundChanged(buildNotification(), foreground)
  }

  override fun updateNotification() {
    listener.onUpdateNotification(buildNotification())
  }

  override fun clearNotification(stopForeground: Boolean) {
    // Stops any pending icon load so no image callback arrives after the removal.
    largeIcon.cancel(context)
    listener.onRemoveNotification(stopForeground)
  }

  override fun onImageUpdate(uri: String?, bitmap: Bitmap?) {
    notificationBuilder.setLargeIcon(bitmap)
    updateNotification()
  }

  /**
   * PLAY and PAUSE both toggle. CLOSE hides the notification through the presenter instead of
   * acting on the player.
   */
  override fun onAction(name: String) {
    when (Actions.fromActionName(name)) {
      null -> Timber.w("Received unexpected action $name")
      Actions.PREVIOUS -> presenter.previous()
      Actions.PLAY -> presenter.playPause()
      Actions.PAUSE -> presenter.playPause()
      Actions.NEXT -> presenter.next()
      Actions.CLOSE -> presenter.showing = false
    }
  }

  private fun buildNotification(): Notification {
    return notificationBuilder.setStyle(style)?.build() ?:
        throw IllegalStateException(
            "Unable to build notification with an uninitialized notificationBuilder")
  }

  /**
   * Runs after intentCache, receiver and largeIcon are initialized in declaration order, so the
   * CLOSE intent is available here. The presenter is attached last, so any View call it makes
   * finds the builder and style already set.
   */
  init {
    notificationBuilder =
        NotificationCompat.Builder(context).apply {
          setSmallIcon(R.drawable.audio_notification_icon)
          setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
          setCategory(NotificationCompat.CATEGORY_TRANSPORT)
          setDeleteIntent(intentCache[Actions.CLOSE])
          setColor(color)
          setUsesChronometer(false)
          setShowWhen(false)
          setContentIntent(createContentIntent(null))
        }

    style = NotificationCompat.MediaStyle()
        .setMediaSession(token)
        .setShowCancelButton(true)
        .setCancelButtonIntent(intentCache[Actions.CLOSE])

    presenter = AudioNotificationPresenter(MediaSessionInteractor.Impl(context, token))
    presenter.attach(this)
  }

  /**
   * With a uri, the intent routes to it through RouterActivity. Without one, it just resumes the
   * app. The fixed request code plus FLAG_UPDATE_CURRENT keeps a single PendingIntent whose extras
   * are replaced on each call.
   */
  private fun createContentIntent(url: MlnUri?): PendingIntent {
    val builder = RouterActivity.IntentBuilder(MobileLocalNews.getClock().timestamp())
    if (url != null) {
      builder.setUri(url, "Audio open")
    } else {
      builder.resumeApp(true)
    }
    return PendingIntent.getActivity(
        context,
        R.id.pi_media_relaunch,
        builder.createIntent(context),
        PendingIntent.FLAG_UPDATE_CURRENT)
  }
}
