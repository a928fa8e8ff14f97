package ru.elterel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A film, series or (in search) person from a TMDB list. Absent fields take the defaults. */
@Serializable
data class MediaItem(
    val id: Int = 0,
    val title: String? = null,
    val name: String? = null,
    @SerialName("poster_path") val posterPath: String? = null,
    @SerialName("vote_average") val voteAverage: Double = 0.0,
    @SerialName("release_date") val releaseDate: String? = null,
    @SerialName("first_air_date") val firstAirDate: String? = null,
    @SerialName("genre_ids") val genreIds: List<Int> = emptyList(),
    @SerialName("origin_country") val originCountry: List<String> = emptyList(),
    @SerialName("media_type") val mediaType: String? = null,
) {
    /** Films have a title, series a name. */
    val displayTitle: String get() = title ?: name ?: ""

    val date: String? get() = releaseDate ?: firstAirDate

    /** The list's own kind, else the item's media_type, else guessed from its title field. */
    fun type(kind: String?): String = kind ?: mediaType ?: if (title != null) "movie" else "tv"
}
