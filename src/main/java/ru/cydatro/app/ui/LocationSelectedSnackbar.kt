/*
 * Suspends showing a snackbar that reports the selected server location by its country.
 */
package ru.cydatro.app.ui

import androidx.compose.material3.SnackbarHostState

import ru.cydatro.app.model.ServerLocation

private suspend fun LocationSelectedSnackbar(snackbar: SnackbarHostState, location: ServerLocation) {
    snackbar.showSnackbar("Выбрано: ${location.country}")
}
