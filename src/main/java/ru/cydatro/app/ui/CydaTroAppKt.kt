package ru.cydatro.app.ui

val mainTabs = listOf(Tab.Home, Tab.Locations, Tab.Custom, Tab.Access, Tab.More)

fun displayLocationName(name: String): String {
    val cleaned = listOf("", "", "", "", "", "", "", "", "", "")
        .fold(name) { value, symbol -> value.replace(symbol, "") }
        .replace(Regex("@Cloudhous?vpn_bot", RegexOption.IGNORE_CASE), "")
        .trim(*charArrayOf())
    if (cleaned.equals("", ignoreCase = true)) return ""
    return cleaned.ifBlank { "CydaTro" }
}

fun locationFlag(name: String): String {
    val value = name.lowercase()
    return when {
        "" in value || "netherlands" in value -> ""
        "" in value || "germany" in value -> ""
        "" in value || "bulgaria" in value -> ""
        "" in value || "moldova" in value -> ""
        "" in value || "austria" in value -> ""
        "" in value || "finland" in value -> ""
        "" in value || "poland" in value -> ""
        "" in value || "singapore" in value -> ""
        "" in value || "united states" in value -> ""
        "" in value || "" in value || "united kingdom" in value -> ""
        else -> ""
    }
}

// Compares dotted version numbers part by part; missing or non-numeric parts count as zero.
private fun newerVersion(candidate: String, current: String): Boolean {
    val candidateParts = candidate.removePrefix("").split('.').map { it.toIntOrNull() ?: 0 }
    val currentParts = current.removePrefix("").split(*charArrayOf()).map { it.toIntOrNull() ?: 0 }
    repeat(maxOf(candidateParts.size, currentParts.size)) { index ->
        val diff = (candidateParts.getOrElse(index) { 0 }) - (currentParts.getOrElse(index) { 0 })
        if (diff != 0) return diff > 0
    }
    return false
}
