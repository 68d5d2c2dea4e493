/*
 * Fixed sample list of four server locations; none sets available, so each defaults to true.
 */
package ru.cydatro.app.model

val demoLocations: List<ServerLocation> = listOf(
    ServerLocation("nl", "Нидерланды", "🇳🇱", 42, 31),
    ServerLocation("de", "Германия", "🇩🇪", 58, 44),
    ServerLocation("bg", "Болгария", "🇧🇬", 71, 27),
    ServerLocation("lte", "Мобильная сеть", "📡", 89, 52),
)
