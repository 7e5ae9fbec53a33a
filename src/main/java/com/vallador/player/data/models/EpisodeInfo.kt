package com.vallador.player.data.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * The info object of one episode in get_series_info. Parcelled by hand like Episode, whose
 * Creator reads it through CREATOR.
 */
data class EpisodeInfo(
    @SerializedName("movie_image") val movieImage: String? = null,
    @SerializedName("plot") val plot: String? = null,
    @SerializedName("duration") val duration: String? = null
) : Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(movieImage)
        out.writeString(plot)
        out.writeString(duration)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<EpisodeInfo> {
        // Same order as writeToParcel.
        override fun createFromParcel(parcel: Parcel): EpisodeInfo = EpisodeInfo(
            parcel.readString(),
            parcel.readString(),
            parcel.readString()
        )

        override fun newArray(size: Int): Array<EpisodeInfo?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EpisodeInfo> = Creator()
    }
}
