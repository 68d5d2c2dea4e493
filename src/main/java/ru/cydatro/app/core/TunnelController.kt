/*
 * Tunnel contract: an observable state flow plus suspending connect, disconnect and subscription
 * refresh.
 */
package ru.cydatro.app.core

import kotlinx.coroutines.flow.Flow

interface TunnelController {
    val state: Flow<TunnelState>
    suspend fun connect(serverId: String)
    suspend fun disconnect()
    suspend fun refreshSubscription()
}
