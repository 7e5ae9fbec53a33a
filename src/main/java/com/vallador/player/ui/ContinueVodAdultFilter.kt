package com.vallador.player.ui

import com.vallador.player.data.models.VodStream

/** Keeps streams whose category is not in [adultIds]; an empty set keeps everything. */
internal fun continueVodAdultFilter(adultIds: Set<String>): (VodStream) -> Boolean =
    { adultIds.isEmpty() || it.categoryId !in adultIds }
