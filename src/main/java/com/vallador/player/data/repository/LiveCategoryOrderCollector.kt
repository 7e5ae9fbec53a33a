/*
 * Reads the live category order, stored as a JSON string array, and emits it as a list for each
 * Preferences snapshot.
 */
package com.vallador.player.data.repository

import androidx.datastore.preferences.core.Preferences
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.FlowCollector

class LiveCategoryOrderCollector(
    private val collector: FlowCollector<List<String>>,
    private val repository: PreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw: String? = value[PreferencesRepository.KEY_LIVE_CATEGORY_ORDER]
        // Malformed JSON falls back to an empty order
        val parsed: List<String>? = if (raw != null) {
            try {
                // Gson needs the anonymous TypeToken subclass to know at runtime that the elements
                // are strings.
                repository.gson.fromJson<List<String>>(raw, object : TypeToken<List<String>>() {}.type)
            } catch (e: Exception) {
                null
            }
        } else null
        // A missing key and a parse failure both become emptyList(), so downstream never receives
        // null.
        collector.emit(parsed ?: emptyList())
    }

}
