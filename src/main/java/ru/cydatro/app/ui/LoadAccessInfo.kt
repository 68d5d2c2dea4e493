/*
 * Replaces the state's value with the result of repository.bootstrap(), so Compose readers of that
 * state recompose.
 */
package ru.cydatro.app.ui

import androidx.compose.runtime.MutableState

import ru.cydatro.app.core.AccessInfo
import ru.cydatro.app.core.AppRepository

private suspend fun LoadAccessInfo(repository: AppRepository, accessInfo: MutableState<AccessInfo?>) {
    accessInfo.value = repository.bootstrap()
}
