package ru.cydatro.app.core

/**
 * A key of another service, stored only on this device; id is what removal and selection use.
 */
data class CustomKey(val id: String, val name: String, val value: String)
