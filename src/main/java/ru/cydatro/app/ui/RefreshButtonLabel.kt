/*
 * Labels the refresh button, switching to an in-progress wording while refreshing is true.
 */
package ru.cydatro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.RefreshButtonLabel(refreshing: Boolean) = Text(if (refreshing) "Обновляем…" else "Обновить")
