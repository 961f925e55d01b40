/*
 * Sets up the process at start: it plants a Timber debug tree for logging and stores the tint
 * colour in AppColorUtils before any activity or service reads it. A single Clock, shared through
 * the companion, gives timestamps in milliseconds since the epoch.
 */
package com.obdaro.android.mln.application

import android.app.Application
import android.support.v4.content.ContextCompat
import com.obdaro.android.mln.R
import com.obdaro.android.tools.data.AppColorUtils
import timber.log.Timber

class MobileLocalNews : Application() {
    class Clock {
        fun timestamp() = System.currentTimeMillis()
    }

    companion object {
        private val clock = Clock()

        @JvmStatic fun getClock() = clock
    }

    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())
        AppColorUtils.setTintColor(ContextCompat.getColor(this, R.color.tint))
    }
}
