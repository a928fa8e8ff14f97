package ru.elterel.app.data

import kotlinx.serialization.Serializable

// TMDB videos
@Serializable data class Video(val key: String = "", val site: String = "", val type: String = "")
