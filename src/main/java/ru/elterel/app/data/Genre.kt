/*
 * A genre's id and name, decoded with empty defaults for absent fields.
 */
package ru.elterel.app.data

import kotlinx.serialization.Serializable

@Serializable data class Genre(val id: Int = 0, val name: String = "")

/** Answer of /genre/{type}/list. */
@Serializable data class GenreList(val genres: List<Genre> = emptyList())
