/*
 * Wraps a Video list; absent results decode to an empty list.
 */
package ru.elterel.app.data

import kotlinx.serialization.Serializable

@Serializable data class Videos(val results: List<Video> = emptyList())
