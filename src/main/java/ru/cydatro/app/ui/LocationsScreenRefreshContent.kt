/*
 * Refresh button content: an unlabelled refresh icon, an 8 dp gap, then a label that switches to
 * an in-progress wording while refreshing is true; the caller owns that flag and must reset it to
 * restore the normal text.
 */
package ru.cydatro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun RowScope.LocationsScreenRefreshContent(refreshing: Boolean) {
    Icon(
        imageVector = Icons.Rounded.Refresh,
        contentDescription = null,
    )
    Spacer(Modifier.width(8.dp))
    Text(if (refreshing) "Обновляем подписку…" else "Обновить подписку")
}
