package ru.cydatro.app.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun ConnectButton(connected: Boolean, connecting: Boolean, onClick: () -> Unit) {
    val color by animateColorAsState(if (connected) Color(0xFF62DDB1) else MaterialTheme.colorScheme.primary, label = "connect-color")
    // Scaling through graphicsLayer changes only the drawing, so the 0.98 shrink while connecting
    // never shifts surrounding layout. Damping 0.55 lets it overshoot slightly on the way back.
    val scale by animateFloatAsState(if (connecting) 0.98f else 1f, spring(dampingRatio = 0.55f), label = "connect-scale")

    // The button is disabled while connecting, so further taps cannot call onClick again.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(66.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale },
        enabled = !connecting,
        shape = RoundedCornerShape(22.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = Color(0xFF07121B))
    ) {
        if (connecting) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color(0xFF07121B), strokeWidth = 2.dp)
        } else {
            Icon(Icons.Rounded.PowerSettingsNew, null)
            Spacer(Modifier.width(10.dp))
            // The label names the action a tap performs, not the current state.
            Text(if (connected) "Отключить" else "Подключить", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun StatCard(value: String, label: String, modifier: Modifier = Modifier) {
    GlassCard(modifier) {
        Column(modifier = Modifier.padding(17.dp)) {
            // Number first, the rest (unit) shown smaller beside it
            val parts = value.split(" ", limit = 2)
            // split with limit 2 keeps everything after the first space together: "12.5 MB/s"
            // gives "12.5" and "MB/s", and "1 2 3" gives "1" and "2 3". A value without a space,
            // even an empty one, yields a single part, so only the large number shows.
            Row(verticalAlignment = Alignment.Bottom) {
                Text(parts[0], color = MaterialTheme.colorScheme.primary, fontSize = 25.sp, fontWeight = FontWeight.Bold)
                if (parts.size > 1) {
                    Spacer(Modifier.width(5.dp))
                    Text(parts[1], fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
    }
}
