package com.vallador.player.data.repository

import com.google.gson.reflect.TypeToken
import com.vallador.player.data.models.SavedConnection

/** Gson type for the stored list of saved connections. */
internal fun savedConnectionsType(): java.lang.reflect.Type =
    object : TypeToken<List<SavedConnection>>() {}.type
