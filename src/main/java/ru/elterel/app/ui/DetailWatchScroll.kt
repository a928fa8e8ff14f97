package ru.elterel.app.ui

import androidx.compose.foundation.lazy.LazyListState

// Плавная прокрутка к блоку «Смотреть» (item 1).
internal suspend fun scrollToWatch(listState: LazyListState) {
    // Index 1 assumes the Watch block is the second list item; reordering the list changes the
    // scroll target.
    listState.animateScrollToItem(1)
}
