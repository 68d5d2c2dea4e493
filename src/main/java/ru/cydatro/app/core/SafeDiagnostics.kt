/*
 * Groups app, Android and network details with a server id and an optional reason.
 */
package ru.cydatro.app.core

data class SafeDiagnostics(
    val appVersion: String,
    val androidVersion: String,
    val networkKind: String,
    val serverId: String,
    val publicReason: String?
)
