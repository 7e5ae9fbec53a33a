package com.vallador.player.data.repository

import com.google.gson.reflect.TypeToken
import com.vallador.player.data.models.SavedConnection
import java.lang.reflect.Type

/** Gson type for the stored list of saved connections. */
internal fun savedConnectionsType(): Type =
    object : TypeToken<List<SavedConnection>>() {}.type
