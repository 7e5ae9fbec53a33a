/*
 * Category parsed by Gson and passed between Android components as a Parcelable; parentId is read
 * from any one of several alternative JSON key names.
 */
package com.vallador.player.data.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class Category(
    @SerializedName("category_id") val categoryId: String = "",
    @SerializedName("category_name") val categoryName: String = "",
    @SerializedName("parent_id", alternate = ["parent", "parental", "is_parental", "is_protected", "is_locked", "is_adult", "adult"]) val parentId: Int = 0
) : Parcelable
