/*
 * Closed set of tunnel states, where Connected holds the server id, the start time in epoch
 * milliseconds and a delay that defaults to -1.
 */
package ru.cydatro.app.core

sealed interface TunnelState {
    data object Disconnected : TunnelState
    data object Connecting : TunnelState
    data class Connected(
        val serverId: String,
        val sinceEpochMs: Long,
        val delayMs: Long = -1
    ) : TunnelState
    data class Error(val publicReason: String) : TunnelState
}
