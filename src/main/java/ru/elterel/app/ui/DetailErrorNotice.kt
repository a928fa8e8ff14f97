package ru.elterel.app.ui

import androidx.compose.runtime.Composable
import ru.elterel.app.data.Detail

// Ошибка загрузки деталей (data — Load.Err) — notice, detail = (Detail, Map<Int,String>).
@Composable
internal fun DetailErrorNotice(data: Load<Pair<Detail, Map<Int, String>>>) {
    // Call this only with a Load.Err; any other Load state makes the cast throw.
    Notice("Не удалось загрузить данные (${(data as Load.Err).message}).", true)
}
