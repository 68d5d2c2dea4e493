/*
 * Draws an access summary card in a padded column: a heading, the days left, the expiry line, a
 * progress bar and a device line. Each part is derived from the AccessInfo and the linkAdded flag;
 * the function keeps no state beyond the remembered progress lambda.
 */
package ru.cydatro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.cydatro.app.core.AccessInfo

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ColumnScope.AccessCardContent(access: AccessInfo, linkAdded: Boolean) = Column(Modifier.padding(22.dp), Arrangement.Top, Alignment.Start) {
    // Only a status equal to "expired" swaps the heading; the day count below is still shown as
    // given.
    Text(if (access.status == "expired") "Доступ закончился" else "CydaTro", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
        Text(access.daysLeft.toString(), color = MaterialTheme.colorScheme.primary, fontSize = 42.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(7.dp)); Text("дней", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
    }
    // take(10) keeps at most the first ten characters of expiresAt; a blank value shows the
    // not-added message instead.
    Text(if (access.expiresAt.isBlank()) "Доступ не добавлен" else "Срок: " + access.expiresAt.take(10), color = MaterialTheme.colorScheme.onSurfaceVariant)
    Spacer(Modifier.height(18.dp))
    // Progress is daysLeft / 30 clamped to 0.04..1, e.g. 15 days gives 0.5, 0 days gives 0.04 and
    // 45 days gives 1. It is 0 when expired or without a link; the lambda is rebuilt only when
    // access or linkAdded changes.
    LinearProgressIndicator(progress = remember(access, linkAdded) { { if (access.status == "expired" || !linkAdded) 0f else (access.daysLeft / 30.0f).coerceIn(0.04f, 1f) } }, modifier = Modifier.fillMaxWidth().height(7.dp).clip(CircleShape), gapSize = ProgressIndicatorDefaults.LinearIndicatorTrackGapSize)
    Spacer(Modifier.height(12.dp))
    // Without a link the device counts are hidden and a prompt is shown.
    Text(if (linkAdded) "Устройства: ${access.devicesUsed} / ${access.deviceLimit}" else "Добавьте код или ссылку доступа", fontSize = 13.sp)
}
