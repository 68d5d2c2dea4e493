/*
 * Suspends showing a snackbar that says to add access first, then wait for the servers to load.
 */
package ru.cydatro.app.ui

import androidx.compose.material3.SnackbarHostState

private suspend fun AddAccessFirstSnackbar(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("Сначала добавьте доступ и дождитесь загрузки серверов")
}
