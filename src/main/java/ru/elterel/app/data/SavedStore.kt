/*
 * Keeps saved records as one JSON array in private SharedPreferences and mirrors them in a
 * StateFlow that observers read; toggle adds or removes a record, writes the new list, then
 * publishes it.
 */
package ru.elterel.app.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Хранилище сохранённых записей в SharedPreferences. */
class SavedStore(context: Context) {
    private val prefs = context.getSharedPreferences("saved", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Calls read() during construction, so prefs and json must be declared above this line.
     */
    private val _items = MutableStateFlow(read())
    val items: StateFlow<List<SavedItem>> = _items

    /**
     * Unparseable stored text yields an empty list instead of throwing.
     */
    private fun read(): List<SavedItem> =
        runCatching { json.decodeFromString<List<SavedItem>>(prefs.getString("saved", "[]")!!) }
            .getOrDefault(emptyList())

    fun isSaved(type: String, id: Int) = _items.value.any { it.type == type && it.id == id }

    fun toggle(item: SavedItem) {
        val cur = _items.value
        // Records match on type and id only, so any other field of item is ignored when removing.
        val next = if (isSaved(item.type, item.id)) cur.filterNot { it.type == item.type && it.id == item.id }
        else cur + item
        prefs.edit().putString("saved", json.encodeToString(next)).apply()
        _items.value = next
    }
}
