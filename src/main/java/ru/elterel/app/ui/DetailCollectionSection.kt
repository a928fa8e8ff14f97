/*
 * Lazy-list item showing a collection section title; clicking it navigates to "collection/<id>",
 * for example "collection/10".
 */
package ru.elterel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.elterel.app.data.Detail

internal class DetailCollectionSection(
  private val nav: (String) -> Unit,
  private val d: Detail,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope) {
    // belongsToCollection must be non-null; a null throws when the title is clicked.
    SectionTitle("Часть коллекции") { nav("collection/${d.belongsToCollection!!.id}") }
  }
}
