package ru.elterel.app.data

import kotlinx.serialization.Serializable

/** A TMDB collection (/collection/{id}) with its parts. */
@Serializable
data class Collection(
    val id: Int = 0,
    val name: String = "",
    val overview: String = "",
    val parts: List<MediaItem> = emptyList(),
) {
    /** The name without the collection word of the ru-RU names: "Матрица (Коллекция)" gives "Матрица". */
    val cleanName: String get() = name.replace(COLLECTION_WORD, "").trim()
}

private val COLLECTION_WORD = Regex("""\s*\(?[Кк]оллекция\)?""")
