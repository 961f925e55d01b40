/*
 * Lists the kinds of subcategory; AUDIO_STREAM is the only kind.
 */
package com.obdaro.mlndata.content

enum class SubcategoryType {
    AUDIO_STREAM
}
