/*
 * Suspends showing a snackbar announcing a switch to the given location, shown by its country.
 */
package ru.cydatro.app.ui

import androidx.compose.material3.SnackbarHostState

import ru.cydatro.app.model.ServerLocation

private suspend fun SwitchingLocationSnackbar(snackbar: SnackbarHostState, location: ServerLocation) {
    snackbar.showSnackbar("Переключаемся: ${location.country}")
}
