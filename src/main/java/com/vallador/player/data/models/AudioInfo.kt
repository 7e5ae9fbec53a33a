/*
 * Parcelable audio details parsed by Gson; both fields are kept as text, so the sample rate
 * arrives as a string.
 */
package com.vallador.player.data.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class AudioInfo(
    @SerializedName("codec_name") val codecName: String = "",
    @SerializedName("sample_rate") val sampleRate: String = ""
) : Parcelable
