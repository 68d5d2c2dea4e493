/*
 * Holds the access state built from server replies, with defaults meaning unknown.
 */
package ru.cydatro.app.core

data class AccessInfo(
    val status: String = "unknown",
    val daysLeft: Int = 0,
    val expiresAt: String = "",
    val deviceLimit: Int = 0,
    val devicesUsed: Int = 0,
    val appCode: String = ""
)
