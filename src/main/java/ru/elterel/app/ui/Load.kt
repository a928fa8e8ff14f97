package ru.elterel.app.ui

/** Состояние загрузки: индикатор, ошибка или данные. */
sealed interface Load<out T> {
    /**
     * Nothing with out T lets Loading and Err fit any Load<T>.
     */
    data object Loading : Load<Nothing>
    data class Ok<T>(val value: T) : Load<T>
    data class Err(val message: String) : Load<Nothing>
}
