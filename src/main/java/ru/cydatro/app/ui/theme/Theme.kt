package ru.cydatro.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Dark scheme only: light text on a deep navy background, violet-blue as the accent.
private val CydaTroColors = darkColorScheme(
    primary = Color(0xFF8C9BFF),
    onPrimary = Color(0xFF07121B),
    background = Color(0xFF0B1020),
    onBackground = Color(0xFFEFF2FA),
    surface = Color(0xFF151B2E),
    onSurface = Color(0xFFEFF2FA),
    surfaceVariant = Color(0xFF222A44),
    onSurfaceVariant = Color(0xFFB4BCD0),
    outline = Color(0xFF2E3756),
)

@Composable
fun CydaTroTheme(content: @Composable () -> Unit) = MaterialTheme(colorScheme = CydaTroColors, content = content)
