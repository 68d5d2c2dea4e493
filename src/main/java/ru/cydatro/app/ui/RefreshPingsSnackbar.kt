package ru.cydatro.app.ui

import androidx.compose.material3.SnackbarHostState

/**
 * Сообщение о том, что пинг всех локаций обновляется.
 */
suspend fun showRefreshPingsSnackbar(snackbar: SnackbarHostState) {
    // Suspends until the snackbar is dismissed or times out.
    snackbar.showSnackbar(
        message = "Обновляем пинг всех локаций и выберем самую быструю",
    )
}
