package ru.elterel.app.data

import android.content.Context
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Конфигурация сайта из config.js — ключ TMDB (если сайт прислал свой),
 * адреса API/картинок, ссылка embed-плеера и списки блок-фильтра.
 *
 * Если есть сеть — скачиваем config.js, берём актуальное и сохраняем его.
 * Нет сети или файл битый — берём последний сохранённый; нет и его —
 * ошибка «Нет соединения с сервером».
 */
data class RemoteConfig(
    val apiKey: String?,
    val apiBase: String,
    val imgBase: String,
    val language: String,
    val playerHtml: String,
    val blockedIds: Set<String>,
    val blockedCountries: Set<String>,
    /** HTML/JS баннера из adHtml конфига; null — баннера нет. */
    val adHtml: String? = null,
    /** Высота баннера, dp (из adHeight, 40..400). */
    val adHeight: Int = 100,
    /** Показывать ли рекламу на Android TV (из adTv, по умолчанию false). */
    val adTv: Boolean = false,
) {
    /**
     * Ссылка на embed-плеер с подставленными значениями; null, если в playerHtml
     * нет src. Если imdb_id нет — подставляем {tmdb_id} и вместо imdb=… ставим tmdb=….
     */
    fun playerUrl(type: String, tmdbId: Int, imdbId: String?): String? {
        // Takes the first src attribute value in either quote style.
        val base = Regex("""src\s*=\s*["']([^"']+)["']""").find(playerHtml)
            ?.groupValues?.get(1) ?: return null
        // Without imdbId the parameter itself is renamed: "?imdb={imdb_id}&type={type}" with
        // tmdbId 550 and type "movie" gives "?tmdb=550&type=movie".
        val fixed = if (imdbId.isNullOrBlank()) base.replace("imdb={imdb_id}", "tmdb={tmdb_id}") else base
        return fixed
            .replace("{imdb_id}", imdbId ?: "")
            .replace("{tmdb_id}", tmdbId.toString())
            .replace("{type}", type)
    }

    companion object {
        const val SITE = "https://app.streamsite.example"
        private const val URL = "$SITE/config.js"
        private const val PREFS = "remote_config"
        private const val KEY_RAW = "config_js"

        /** Сеть → кэш конфига; нет сети → сохранённый. Нет откуда → ошибка. */
        suspend fun load(context: Context, http: OkHttpClient): RemoteConfig {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Any network error, non-2xx code or reply without APP_CONFIG ends up null here, so
            // the saved copy is used instead; a cancellation still stops the load.
            val live = runCatching {
                withContext(Dispatchers.IO) {
                    http.newCall(Request.Builder().url(URL).build()).execute().use {
                        check(it.isSuccessful) { "config.js ${it.code}" }
                        it.body!!.string()
                    }
                }
            }.onFailure { if (it is CancellationException) throw it }.getOrNull()?.takeIf { parse(it) != null }
            // Only a reply that already parsed is saved, so a broken download never overwrites a
            // good cached copy.
            live?.let { prefs.edit().putString(KEY_RAW, it).apply() }
            val raw = live ?: prefs.getString(KEY_RAW, null)
                ?: error("\u041d\u0435\u0442 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u044f \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c")
            return parse(raw) ?: error("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u044c config.js")
        }

        // ---- парсер config.js (простые ключи + блоки в ``) ----

        private fun str(js: String, key: String): String? =
            Regex("""\b$key\s*:\s*(["'])(.*?)\1\s*,?\s*$""", RegexOption.MULTILINE)
                .findAll(js).lastOrNull()?.groupValues?.get(2)

        /**
         * A backtick block may span lines; when the key repeats, the last one wins.
         */
        private fun block(js: String, key: String): String? =
            Regex("""\b$key\s*:\s*`(.*?)`""", RegexOption.DOT_MATCHES_ALL)
                .findAll(js).lastOrNull()?.groupValues?.get(1)

        /**
         * Only unsigned digits match; a negative value falls back to the default 100.
         */
        private fun num(js: String, key: String): Int? =
            Regex("""\b$key\s*:\s*(\d+)""").findAll(js).lastOrNull()
                ?.groupValues?.get(1)?.toIntOrNull()

        private fun bool(js: String, key: String): Boolean? =
            Regex("""\b$key\s*:\s*(true|false)\b""").findAll(js).lastOrNull()
                ?.groupValues?.get(1)?.toBoolean()

        private fun list(js: String, key: String): Set<String> {
            // Non-greedy, so the list ends at the first ']'; when the key repeats, the last list
            // wins.
            val body = Regex("""\b$key\s*:\s*\[(.*?)]""", RegexOption.DOT_MATCHES_ALL)
                .findAll(js).lastOrNull()?.groupValues?.get(1) ?: return emptySet()
            // Quotes are optional and only letters and digits are kept, so "a-b" yields two
            // entries, "a" and "b".
            return Regex("""["']?([A-Za-z0-9]+)["']?""").findAll(body)
                .map { it.groupValues[1] }.toSet()
        }

        /** Разбор config.js; null, если похоже на чужой/битый файл. */
        fun parse(js: String): RemoteConfig? {
            // Without this marker the text is treated as a foreign or broken file.
            if ("APP_CONFIG" !in js) return null
            return RemoteConfig(
                apiKey = str(js, "apiKey"),
                apiBase = str(js, "apiBase") ?: "https://app.streamsite.example/api/3",
                imgBase = str(js, "imgBase") ?: "https://app.streamsite.example/img/t/p",
                language = str(js, "language") ?: "ru-RU",
                playerHtml = str(js, "playerHtml") ?: "",
                blockedIds = list(js, "blockedIds"),
                blockedCountries = list(js, "blockedCountries").map { it.uppercase() }.toSet(),
                adHtml = block(js, "adHtml") ?: str(js, "adHtml"),
                adHeight = (num(js, "adHeight") ?: 100).coerceIn(40, 400),
                adTv = bool(js, "adTv") ?: false,
            )
        }
    }
}
