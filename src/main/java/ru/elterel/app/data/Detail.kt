/*
 * Data classes that kotlinx.serialization decodes from TMDB title-page JSON. Every property has a
 * default, so a field missing from the response takes its default instead of failing the decode.
 * SerialName maps the snake_case keys. The computed properties pick between the film-style and
 * series-style field of each pair.
 */
package ru.elterel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A title's page: /movie/{id} or /tv/{id} with credits, videos, recommendations and external_ids appended. */
@Serializable
data class Detail(
    val id: Int = 0,
    val title: String? = null,
    val name: String? = null,
    @SerialName("original_title") val originalTitle: String? = null,
    @SerialName("original_name") val originalName: String? = null,
    val overview: String? = null,
    @SerialName("poster_path") val posterPath: String? = null,
    @SerialName("vote_average") val voteAverage: Double = 0.0,
    @SerialName("release_date") val releaseDate: String? = null,
    @SerialName("first_air_date") val firstAirDate: String? = null,
    val genres: List<Genre> = emptyList(),
    @SerialName("production_countries") val productionCountries: List<NamedRef> = emptyList(),
    @SerialName("created_by") val createdBy: List<NamedRef> = emptyList(),
    val runtime: Int? = null,
    @SerialName("episode_run_time") val episodeRunTime: List<Int> = emptyList(),
    @SerialName("number_of_seasons") val numberOfSeasons: Int? = null,
    @SerialName("belongs_to_collection") val belongsToCollection: NamedRef? = null,
    @SerialName("imdb_id") val imdbId: String? = null,
    @SerialName("external_ids") val externalIds: ExternalIds? = null,
    val credits: Credits? = null,
    val videos: Videos? = null,
    val recommendations: Page? = null,
) {
    /**
     * Empty when the response has neither field.
     */
    val displayTitle: String get() = title ?: name ?: ""
    val originalDisplay: String get() = originalTitle ?: originalName ?: ""
    /**
     * release_date for films, first_air_date for series; null when neither is present.
     */
    val date: String? get() = releaseDate ?: firstAirDate

    /** Films carry imdb_id themselves; series only in external_ids. */
    val imdb: String? get() = imdbId ?: externalIds?.imdbId
}

/**
 * Only imdb_id is read from the external_ids object.
 */
@Serializable data class ExternalIds(@SerialName("imdb_id") val imdbId: String? = null)

/**
 * Both lists default to empty, so a credits object without cast or crew still decodes.
 */
@Serializable data class Credits(val cast: List<CastMember> = emptyList(), val crew: List<CrewMember> = emptyList())

@Serializable
data class CastMember(
    val name: String = "",
    val character: String? = null,
    @SerialName("profile_path") val profilePath: String? = null,
)

@Serializable data class CrewMember(val name: String = "", val job: String = "")
