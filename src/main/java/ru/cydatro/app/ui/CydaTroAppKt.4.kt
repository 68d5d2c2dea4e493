package ru.cydatro.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.cydatro.app.core.AppRepository
import ru.cydatro.app.core.NewsItem

/**
 * Экран новостей: список новостных рассылок и кнопка обновления.
 */
@Composable
fun NewsScreen(repository: AppRepository) {
    var newsItems by remember { mutableStateOf<List<NewsItem>>(emptyList()) }
    // Starts true so the empty-list message does not show before the first load finishes.
    var isLoading by rememberSaveable { mutableStateOf(true) }
    var error by rememberSaveable { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    /** Загружает новостные рассылки и управляет индикатором загрузки. */
    suspend fun load() {
        isLoading = true
        try {
            newsItems = repository.news()
            error = ""
        } catch (e: Exception) {
            // Earlier items stay on screen, and the non-blank error hides the empty-list message.
            error = "Не удалось загрузить новости"
        } finally {
            isLoading = false
        }
    }

    // The Unit key runs this once when the screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) {
        load()
    }

    ScreenColumn {
        ScreenHeader("Новости", "Новостные рассылки CydaTro сохраняются здесь")
        // Disabled while loading, so the button cannot start a second load over a running one.
        OutlinedButton(
            onClick = { scope.launch { load() } },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading,
        ) {
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
            } else {
                Text("Обновить")
            }
        }
        Spacer(Modifier.height(16.dp))
        if (error.isNotBlank()) {
            Text(error, color = MaterialTheme.colorScheme.error)
        }
        // Shown only after a load has finished with no items and no error.
        if (!isLoading && newsItems.isEmpty() && error.isBlank()) {
            Text(
                text = "Новостей пока нет",
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
        newsItems.forEach { item ->
            GlassCard(modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp)) {
                Text(item.text)
            }
        }
    }
}
