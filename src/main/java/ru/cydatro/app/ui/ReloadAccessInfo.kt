/*
 * Has the same body as LoadAccessInfo: overwrites the state with a fresh repository.bootstrap()
 * result, recomposing its readers.
 */
package ru.cydatro.app.ui

import androidx.compose.runtime.MutableState

import ru.cydatro.app.core.AccessInfo
import ru.cydatro.app.core.AppRepository

private suspend fun ReloadAccessInfo(repository: AppRepository, accessInfo: MutableState<AccessInfo?>) {
    accessInfo.value = repository.bootstrap()
}
