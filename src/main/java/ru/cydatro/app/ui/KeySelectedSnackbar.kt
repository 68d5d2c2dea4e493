/*
 * Suspends showing a snackbar that names the selected custom key by its name property.
 */
package ru.cydatro.app.ui

import androidx.compose.material3.SnackbarHostState

import ru.cydatro.app.core.CustomKey

private suspend fun KeySelectedSnackbar(snackbar: SnackbarHostState, key: CustomKey) {
    snackbar.showSnackbar("Выбран ключ: ${key.name}")
}
