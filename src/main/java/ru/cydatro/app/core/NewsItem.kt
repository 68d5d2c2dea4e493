/*
 * One news entry from the server, with its creation time as text.
 */
package ru.cydatro.app.core

data class NewsItem(
    val id: Int,
    val text: String,
    val createdAt: String
)
