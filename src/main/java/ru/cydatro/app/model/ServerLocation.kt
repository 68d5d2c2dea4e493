/*
 * Immutable value type for one server location; available defaults to true when omitted.
 */
package ru.cydatro.app.model

data class ServerLocation(
    val id: String,
    val country: String,
    val flag: String,
    val latencyMs: Int,
    val loadPercent: Int,
    val available: Boolean = true,
)
