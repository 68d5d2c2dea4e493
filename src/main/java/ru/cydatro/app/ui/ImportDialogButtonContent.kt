/*
 * Button label that shows a progress wording while busy is true.
 */
package ru.cydatro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.ImportDialogButtonContent(busy: Boolean) {
    Text(if (busy) "Добавляем…" else "Добавить")
}
