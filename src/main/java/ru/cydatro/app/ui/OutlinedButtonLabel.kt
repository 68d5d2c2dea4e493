/*
 * Gives outlined buttons a plain text label set at 12 sp, showing the title unchanged.
 */
package ru.cydatro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.OutlinedButtonLabel(title: String) = Text(title, fontSize = 12.sp)
