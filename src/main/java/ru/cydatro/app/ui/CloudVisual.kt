/*
 * Shows the brand cloud image centered in a box, switching its accessibility text and opacity on
 * the connected flag.
 */
package ru.cydatro.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ru.cydatro.android.R

@Composable
fun CloudVisual(connected: Boolean, modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        // When disconnected, the image is drawn at 0.88 alpha, so it looks slightly faded;
        // ContentScale.Fit keeps the whole drawable inside the 210 dp square.
        Image(
            painter = painterResource(id = R.drawable.cydatro_cloud),
            contentDescription = if (connected) "Облако CydaTro, подключено" else "Облако CydaTro",
            modifier = Modifier.size(210.dp),
            contentScale = ContentScale.Fit,
            alpha = if (connected) 1f else 0.88f,
        )
    }
}

@Composable
fun AmbientBackground() {
    // Intentionally empty: draws no background.
}
