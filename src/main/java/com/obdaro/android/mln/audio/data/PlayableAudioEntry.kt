/*
 * Carries one playable entry through intents to AudioService with a hand-written Parcelable.
 * writeToParcel and CREATOR must keep the same field order, because the parcel holds bare strings
 * with no names.
 */
package com.obdaro.android.mln.audio.data

import android.os.Parcel
import android.os.Parcelable

/** One entry of a playlist: the stream and what the session's metadata tells of it. */
data class PlayableAudioEntry(
    val audioUrl: String,
    val title: String?,
    val description: String?,
    val imageUrl: String?,
    val navUrl: String?,
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(audioUrl)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(imageUrl)
        parcel.writeString(navUrl)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<PlayableAudioEntry> {
            // Fields are read in the order they were written; only audioUrl must be non-null, and
            // a null there throws.
            override fun createFromParcel(parcel: Parcel) = PlayableAudioEntry(parcel.readString()!!,
                    parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString())

            override fun newArray(size: Int) = arrayOfNulls<PlayableAudioEntry>(size)
        }
    }
}
