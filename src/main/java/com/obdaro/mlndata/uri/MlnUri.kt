/*
 * Wraps an android.net.Uri so that app links carry a type. parseUri reads the scheme and host and
 * picks the subclass, and toString gives back the wrapped text.
 */
package com.obdaro.mlndata.uri

import android.net.Uri

/** A link to the app's content. Nav URIs (mln://nav/...) name a screen of the app. */
open class MlnUri(val uri: Uri) {
    override fun toString() = uri.toString()
}

class MlnNavUri(uri: Uri) : MlnUri(uri) {
    companion object {
        const val SCHEME = "mln"
        const val HOST = "nav"

        /** Gives an MlnNavUri for the app's nav URIs and a plain MlnUri for any other. */
        @JvmStatic fun parseUri(url: String): MlnUri {
            val uri = Uri.parse(url)
            return if (uri.scheme == SCHEME && uri.host == HOST) MlnNavUri(uri) else MlnUri(uri)
        }
    }
}
