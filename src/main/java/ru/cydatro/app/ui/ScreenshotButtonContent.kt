/*
 * Picks the button label from the shared screenshot state: a prompt while no Uri is chosen,
 * otherwise a confirmation.
 */
package ru.cydatro.app.ui

import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.ScreenshotButtonContent(screenshot: MutableState<Uri?>) {
    Text(if (screenshot.value == null) "Приложить скриншот" else "Скриншот выбран ✓")
}
