/*
 * Shows a collection as a stack card whose click navigates to the route "collection/<id>", built
 * from that collection's id.
 */
package ru.elterel.app.ui

import androidx.compose.runtime.Composable
import ru.elterel.app.data.Collection
import ru.elterel.app.data.Tmdb

internal class CollectionStackItem(
    private val tmdb: Tmdb,
    private val nav: (String) -> Unit,
) {
    @Composable
    fun Content(c: Collection) {
        StackCard(c, tmdb) { nav("collection/${c.id}") }
    }
}
