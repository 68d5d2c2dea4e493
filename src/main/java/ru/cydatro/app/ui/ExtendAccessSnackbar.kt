/*
 * Suspends showing a snackbar asking the user to extend access to continue.
 */
package ru.cydatro.app.ui

import androidx.compose.material3.SnackbarHostState

private suspend fun ExtendAccessSnackbar(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("Продлите доступ, чтобы продолжить")
}
