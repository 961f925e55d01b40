/*
 * Extension functions for Android views, fragments and web views. They walk a ViewGroup's
 * children, find a child view by id with a type check, set up a WebView for article pages, build
 * fragment argument bundles, schedule one-shot or repeating work on a view's message queue, hook
 * layout callbacks, and report a view's resource name or switch its visibility. The functions
 * share no state. The post and listener helpers return what they register, so the caller can later
 * remove it.
 */
package com.obdaro.android.mln.kotlin

import android.annotation.SuppressLint
import android.app.Fragment
import android.content.res.Resources
import android.os.Bundle
import android.support.annotation.IdRes
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebSettings
import android.webkit.WebView

import com.obdaro.android.tools.data.CacheUtils

/**
 * The index starts at -1, and hasNext reads childCount on every call, so children added or removed
 * during iteration change what is visited; with 3 children, next returns indices 0, 1 and 2, then
 * hasNext is false because 3 < 3 fails.
 */
fun <T : ViewGroup> T.allViews() : Iterator<View> {
    return object : Iterator<View> {
        var i: Int = -1

        override fun hasNext(): Boolean {
            return (i + 1) < this@allViews.childCount
        }

        override fun next(): View {
            i++
            return this@allViews.getChildAt(i)
        }

    }
}

inline private fun <reified RESULT : View, T : View> T.findView(@IdRes id: Int) : RESULT {
    // The safe cast makes a missing id and a view of the wrong type both come out as null, so both
    // cases throw below with the id's entry name and the expected class.
    val view = this.findViewById<View>(id) as? RESULT
    if (view == null) {
        throw IllegalStateException("Unable to find view with id ${this.resources.getResourceEntryName(id)} and type ${RESULT::class.java.simpleName}")
    }
    return view
}

/**
 * Same lookup as the overload above, but body runs on the found view before it is returned.
 */
inline private fun <reified RESULT : View, T : View> T.findView(@IdRes id: Int, body: (RESULT) -> Unit) : RESULT {
    val view = this.findViewById<View>(id) as? RESULT
    if (view == null) {
        throw IllegalStateException("Unable to find view with id ${this.resources.getResourceEntryName(id)} and type ${RESULT::class.java.simpleName}")
    }
    body(view)
    return view
}

@SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
@Suppress("deprecation")
fun WebView.articleConfig() {
    this.settings.javaScriptEnabled = true
    // Loads skip the HTTP cache, while DOM storage, database and app cache stay on, with the app
    // cache kept under the internal "webview" cache directory.
    this.settings.cacheMode = WebSettings.LOAD_NO_CACHE
    this.settings.domStorageEnabled = true
    this.settings.databaseEnabled = true
    this.settings.setAppCacheEnabled(true)
    this.settings.setAppCachePath(CacheUtils.getInternalCacheDir(context, "webview").absolutePath)
    // Mixed content mode is only set from Lollipop on.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
        this.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
    }
    this.settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
    this.settings.pluginState = WebSettings.PluginState.ON
    this.isFocusable = true
    this.isFocusableInTouchMode = true
    this.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
    this.isHorizontalScrollBarEnabled = false
    this.isVerticalScrollBarEnabled = false
    this.requestFocus(View.FOCUS_DOWN)
    // Regain focus on touch so the page keeps receiving input
    this.setOnTouchListener { v, event ->
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP -> if (!v.hasFocus()) v.requestFocus()
        }
        // Returning false leaves the event unconsumed, so the WebView still handles scrolling and
        // taps itself.
        false
    }
}

/**
 * Any existing arguments are replaced by a fresh Bundle filled by body; returning the receiver
 * allows chaining such as creating a fragment and calling setArgs { putInt(key, 3) } in one
 * expression.
 */
inline fun <T : Fragment> T.setArgs(body: Bundle.() -> Unit) : T {
    val fragmentArgs = Bundle()
    fragmentArgs.body()
    this.arguments = fragmentArgs
    return this
}

/**
 * Overload for support-library fragments, which do not share a type with the platform Fragment.
 */
inline fun <T : android.support.v4.app.Fragment> T.setArgs(body: Bundle.() -> Unit) : T {
    val fragmentArgs = Bundle()
    fragmentArgs.body()
    this.arguments = fragmentArgs
    return this
}

/**
 * The first run waits start if given, else delayMillis, and each run reposts the same runnable
 * while action returns true; with delayMillis 100 and start 0 it runs at about 0, 100, 200 ms
 * until action returns false.
 */
fun <T : View>T.postLoop(delayMillis: Long, start: Long? = null, action: T.() -> Boolean) : Runnable {
    val runnable = object : Runnable {
        override fun run() {
            val keepPosting = this@postLoop.action()
            if (keepPosting) {
                this@postLoop.postDelayed(this, delayMillis)
            }
        }
    }
    this.postDelayed(runnable, start?: delayMillis)
    return runnable
}

fun <T : View>T.postClosure(delayMillis: Long = 0, action: T.() -> Unit) : Runnable {
    val runnable = object : Runnable {
        override fun run() {
            this@postClosure.action()
        }
    }
    // A delay of zero or less uses post, so the action still runs later on the queue rather than
    // inline.
    if(delayMillis > 0){
        this.postDelayed(runnable, delayMillis)
    } else {
        this.post(runnable)
    }
    return runnable
}

inline fun <VIEW : View> VIEW.onNextLayout(crossinline body: VIEW.() -> Unit) : View.OnLayoutChangeListener {
    val listener = object : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            // The listener removes itself before body runs, so body fires only on the first layout
            // change.
            this@onNextLayout.removeOnLayoutChangeListener(this)
            this@onNextLayout.body()
        }

    }
    this.addOnLayoutChangeListener(listener)
    return listener
}

/**
 * The listener is never removed here and runs on every global layout, so the caller must
 * unregister the returned object.
 */
inline fun <VIEW : View> VIEW.addGlobalLayoutListener(crossinline listener: VIEW.() -> Unit) : ViewTreeObserver.OnGlobalLayoutListener {
    val viewTreeListener = object:ViewTreeObserver.OnGlobalLayoutListener{
        override fun onGlobalLayout() {
            this@addGlobalLayoutListener.listener()
        }
    }
    viewTreeObserver.addOnGlobalLayoutListener(viewTreeListener)
    return viewTreeListener
}

fun <V : View> V?.resName(): String {
    if(this != null) {
        try {
            val resName = this.resources.getResourceName(this.id)
            if (resName != null) {
                return resName
            }
        } catch (e: Resources.NotFoundException) {
        }
    }
    // A null view, or an id with no resource entry such as View.NO_ID, gives the literal text
    // "null".
    return "null"
}

fun<V : View> V.goneIfNull(checkValue: Any?) {
    // GONE rather than INVISIBLE, so a hidden view also takes no layout space.
    if(checkValue == null) visibility = View.GONE
    else visibility = View.VISIBLE
}
