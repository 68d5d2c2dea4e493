package ru.cydatro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** Прокручиваемая колонка на весь экран с отступами 20 по горизонтали и 8 по
 *  вертикали. Контент идёт сверху. */
@Composable
private fun ScreenColumn(
    horizontal: Alignment.Horizontal = Alignment.Start,
    content: @Composable ColumnScope.() -> Unit,
) {
    // verticalScroll comes before padding, so the padding belongs to the scrolled content and
    // moves with it rather than staying fixed at the screen edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp),
        horizontalAlignment = horizontal,
        verticalArrangement = Arrangement.Top, // без промежутков между элементами
        content = content,
    )
}

/** Карточка: фон + тонкая рамка, скруглённый угол. При [selected]
 *  фон берётся из surfaceVariant, а рамка окрашена в основной цвет темы. */
@Composable
private fun GlassCard(
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(20.dp)
    val fill = if (selected) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.surface
    val border = if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.75f) else MaterialTheme.colorScheme.outline
    // clip must come before background so the fill stays inside the rounded corners. The border
    // reuses the same shape so its outline follows the clipped edge.
    Column(
        modifier = modifier
            .clip(shape)
            .background(fill)
            .border(1.dp, border, shape),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
        content = content,
    )
}
