/*
 * Gives text buttons a 12 sp label, rendered the same way as OutlinedButtonLabel.
 */
package ru.cydatro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.TextButtonLabel(title: String) = Text(title, fontSize = 12.sp)
