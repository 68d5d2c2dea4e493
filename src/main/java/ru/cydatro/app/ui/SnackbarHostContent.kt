/*
 * Composable that renders, through SnackbarHost, whichever snackbar the given SnackbarHostState is
 * currently showing.
 */
package ru.cydatro.app.ui

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

@Composable
private fun SnackbarHostContent(snackbar: SnackbarHostState) {
    SnackbarHost(snackbar)
}
