/*
 * Suspends showing a snackbar saying every location is being checked to pick the fastest.
 */
package ru.cydatro.app.ui

import androidx.compose.material3.SnackbarHostState

private suspend fun CheckAllLocationsSnackbar(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("Проверяем все локации и выберем самую быструю")
}
