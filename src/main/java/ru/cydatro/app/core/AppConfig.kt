/*
 * Carries the refresh interval in seconds and an optional update offer.
 */
package ru.cydatro.app.core

data class AppConfig(
    val refreshSeconds: Int,
    val update: AppUpdate?
)
