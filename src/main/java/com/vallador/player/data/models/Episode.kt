/*
 * Models one series episode read by Gson and passed between Android components as a Parcelable.
 * writeToParcel writes the fields in a fixed order, and createFromParcel reads them back in that
 * same order, so both must change together.
 */
package com.vallador.player.data.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Episode(
    @SerializedName("id") val id: String = "",
    @SerializedName("episode_num") val episodeNum: Int = 0,
    @SerializedName("title") val title: String = "",
    @SerializedName("container_extension") val containerExtension: String = "mkv",
    @SerializedName("info") val info: EpisodeInfo? = null,
    @SerializedName("custom_sid") val customSid: String = "",
    @SerializedName("added") val added: String = "",
    @SerializedName("season") val season: Int = 0,
    @SerializedName("direct_source") val directSource: String = ""
) : Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeInt(episodeNum)
        out.writeString(title)
        out.writeString(containerExtension)
        // Writes 1 and then the nested info, or only 0, so the reader knows whether EpisodeInfo
        // data follows.
        if (info != null) { out.writeInt(1); info.writeToParcel(out, flags) } else { out.writeInt(0) }
        out.writeString(customSid)
        out.writeString(added)
        out.writeInt(season)
        out.writeString(directSource)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<Episode> {
        /**
         * Arguments are read in the order writeToParcel wrote them; each non-null assertion relies
         * on a string having been written there.
         */
        override fun createFromParcel(parcel: Parcel): Episode = Episode(
            parcel.readString()!!,
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readString()!!,
            if (parcel.readInt() == 0) null else EpisodeInfo.CREATOR.createFromParcel(parcel),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readInt(),
            parcel.readString()!!
        )

        override fun newArray(size: Int): Array<Episode?> = arrayOfNulls(size)
    }

    companion object {
        /**
         * Makes CREATOR a static Java field, which Android's Parcelable machinery looks up by
         * name.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Episode> = Creator()
    }
}
