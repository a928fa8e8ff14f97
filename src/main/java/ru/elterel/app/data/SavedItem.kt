package ru.elterel.app.data

import kotlinx.serialization.Serializable

/** Сохранённая запись. */
@Serializable
data class SavedItem(
    val type: String,
    val id: Int,
    val title: String,
    val poster: String? = null,
    val rating: Double = 0.0,
    val year: String = "",
)
