/*
 * Adds one list item: a section title that navigates to the section's route.
 */
package ru.elterel.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import ru.elterel.app.data.Tmdb

// Заголовок секции главной.
internal fun LazyListScope.homeScreenSectionItem(
    section: Tmdb.Section,
    nav: (String) -> Unit,
) {
    item {
        SectionTitle(section.title) { nav(section.route) }
    }
}
