package com.vallador.player.data.repository

import com.google.gson.reflect.TypeToken

/**
 * Captures the List<String> type for Gson.
 */
internal class LiveCategoryOrderType : TypeToken<List<String>>()
