/*
 * Three connection phases, declared in order Disconnected, Connecting, Connected, which fixes
 * their ordinals.
 */
package ru.cydatro.app.ui

enum class ConnectionState {
    Disconnected,
    Connecting,
    Connected,
}
