/*
 * Gives named subfolders of the app's cache directory.
 */
package com.obdaro.android.tools.data

import android.content.Context
import java.io.File

/**
 * Holds no state; each call makes the folder if it is missing.
 */
object CacheUtils {
    /** The folder [name] under the app's cache dir, made when missing. */
    @JvmStatic fun getInternalCacheDir(context: Context, name: String): File =
            File(context.cacheDir, name).apply { mkdirs() }
}
