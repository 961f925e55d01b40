/*
 * Receives the notification's button broadcasts while registered and forwards only the listed
 * action names to a listener. connect and disconnect register and unregister it on a caller's
 * Context.
 */
package com.obdaro.android.mln.audio.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.obdaro.android.mln.kotlin.WeakRef
import timber.log.Timber

class AudioNotificationReceiver(
    listener: Listener,
    private val actions: List<String>
) : BroadcastReceiver() {
  interface Listener {
    fun onAction(name: String)
  }

  /**
   * Held through WeakRef and nullable, so once it is gone, matching actions are dropped without a
   * callback.
   */
  private val listener: Listener? by WeakRef(listener)
  private val intentFilter: IntentFilter = IntentFilter().apply {
    for (action in actions) {
      addAction(action)
    }
  }

  fun connect(context: Context) {
    context.registerReceiver(this, intentFilter)
  }

  fun disconnect(context: Context) {
    try {
      // Throws if the receiver isn't registered, for example after a second disconnect. That error
      // is logged and ignored.
      context.unregisterReceiver(this)
    } catch (t: Throwable) {
      Timber.w("Error when attempting to unregister AudioNotificationReceiver: " + t.message)
    }
  }

  override fun onReceive(context: Context?, intent: Intent?) {
    val action = intent?.action
    // Actions outside the given list, or a missing intent or action, are only logged.
    if (action != null && actions.contains(action)) {
      listener?.onAction(action)
    } else {
      Timber.w("Ignoring unknown action $action")
    }
  }
}
