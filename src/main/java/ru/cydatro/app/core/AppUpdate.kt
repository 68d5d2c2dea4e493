/*
 * Describes an offered Android update: version, download link and notes.
 */
package ru.cydatro.app.core

data class AppUpdate(
    val version: String,
    val url: String,
    val notes: String
)
