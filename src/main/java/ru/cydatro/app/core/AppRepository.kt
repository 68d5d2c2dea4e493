package ru.cydatro.app.core

/**
 * Private, so this base address is visible only inside this file.
 */
private const val API_URL = "https://cydatro.example"
