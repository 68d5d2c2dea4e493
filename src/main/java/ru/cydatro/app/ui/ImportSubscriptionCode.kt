/*
 * Turns user input into access. A full https link is stored as the subscription as it is, and any
 * other text is exchanged through the repository for a link and access info. On success the import
 * prompt flag is cleared and a snackbar confirms. On an exception, its message or a fallback text
 * is shown instead.
 */
package ru.cydatro.app.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import ru.cydatro.app.core.AccessInfo
import ru.cydatro.app.core.AppRepository

suspend fun importSubscriptionCode(
    code: String,
    repository: AppRepository,
    snackbar: SnackbarHostState,
    importing: MutableState<Boolean>,
    subscriptionLink: MutableState<String>,
    accessInfo: MutableState<AccessInfo>,
    showImport: MutableState<Boolean>,
) {
    // Set before any work and reset in finally, so importing returns to false after both success
    // and failure.
    importing.value = true
    try {
        if (code.startsWith("https://")) {
            // уже полная ссылка подписки
            subscriptionLink.value = code
            // This branch leaves accessInfo unchanged and sets repository.subscription. The code
            // branch below sets neither here.
            repository.subscription = code
        } else {
            // короткий код → сервер отдаёт ссылку и доступ
            val (link, info) =
                repository.activateCode(code)
            subscriptionLink.value = link
            accessInfo.value = info
        }
        // Reached only when no exception was thrown, so after a failure showImport stays true and
        // the user can try again.
        showImport.value = false
        snackbar.showSnackbar("Доступ добавлен. Обновляем локации…")
    } catch (e: Exception) {
        snackbar.showSnackbar(e.message ?: "Код не найден или доступ не синхронизирован")
    } finally {
        importing.value = false
    }
}
