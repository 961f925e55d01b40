/*
 * Exercises the app's Kotlin extension helpers on real views: child listing, resource names,
 * visibility, fragment arguments, posted work, layout listeners and WebView settings. A plain
 * Activity hosts the views, and the main looper's clock drives the posted actions.
 */
package com.obdaro.android.mln.kotlin

import android.app.Activity
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import com.obdaro.android.mln.R
import com.obdaro.android.mln.SystemHost
import com.obdaro.android.mln.SystemHost.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExtensionsTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun viewHelpers() {
        val group = LinearLayout(app).apply {
            addView(View(app))
            addView(View(app).apply { id = R.id.playButton })
        }
        // allViews gives the direct children in order.
        assertEquals(listOf(group.getChildAt(0), group.getChildAt(1)), group.allViews().asSequence().toList())
        // resName gives the full resource name, package:id/name.
        assertEquals("com.obdaro.android.mln:id/playButton", group.getChildAt(1).resName())
        // A view without an id, and a null view, both give the text "null".
        assertEquals("null", group.getChildAt(0).resName())
        assertEquals("null", (null as View?).resName())

        // goneIfNull hides the view for null and shows it for any value.
        group.goneIfNull(null)
        assertEquals(View.GONE, group.visibility)
        group.goneIfNull("value")
        assertEquals(View.VISIBLE, group.visibility)
    }

    @Test
    fun setArgsReplacesTheArguments() {
        @Suppress("deprecation")
        val platform = android.app.Fragment().setArgs { putInt("old", 1) }.setArgs { putInt("new", 2) }
        assertEquals(setOf("new"), platform.arguments.keySet())
        val support = android.support.v4.app.Fragment().setArgs { putString("key", "value") }
        assertEquals("value", support.arguments.getString("key"))
    }

    @Test
    fun postedActionsAndLayoutListeners() {
        val view = View(activity)
        activity.setContentView(view)
        var loops = 0
        var closure = false
        // The lambda's result decides whether it runs again: loops becomes 1 and 2 with true, then
        // 3 with false, so it stops at 3.
        view.postLoop(1000, 0) { ++loops < 3 }
        view.postClosure(500) { closure = true }
        // 10,000 ms of looper time covers both the loop and the 500 ms closure.
        SystemHost.idleFor(10_000)
        assertEquals(3, loops)
        assertTrue(closure)

        var layouts = 0
        var globalLayouts = 0
        // onNextLayout fires once, even though the size changes from 10 to 20 and lays the view
        // out twice.
        view.onNextLayout { layouts++ }
        view.addGlobalLayoutListener { globalLayouts++ }
        view.layout(0, 0, 10, 10)
        view.layout(0, 0, 20, 20)
        // The global layout listener stays registered, so both dispatches count.
        view.viewTreeObserver.dispatchOnGlobalLayout()
        view.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(1, layouts)
        assertEquals(2, globalLayouts)
    }

    @Test
    fun articleConfig() {
        val web = WebView(activity)
        web.articleConfig()
        assertTrue(web.settings.javaScriptEnabled)
        assertEquals(WebSettings.LOAD_NO_CACHE, web.settings.cacheMode)
        // articleConfig also creates a "webview" directory under the cache.
        assertTrue(File(app.cacheDir, "webview").isDirectory)
        assertFalse(web.isVerticalScrollBarEnabled)
    }
}
