/*
 * Serializable page of MediaItem results; serialized key total_pages maps to totalPages, and
 * missing fields take defaults.
 */
package ru.elterel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Page(
    val page: Int = 1,
    val results: List<MediaItem> = emptyList(),
    @SerialName("total_pages") val totalPages: Int = 0,
)
