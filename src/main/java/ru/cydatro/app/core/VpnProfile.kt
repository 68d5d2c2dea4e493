/*
 * Immutable record pairing a profile id and display name with its raw text.
 */
package ru.cydatro.app.core

data class VpnProfile(val id: String, val name: String, val raw: String)
