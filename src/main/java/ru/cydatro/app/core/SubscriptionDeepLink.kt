/*
 * Extracts a subscription link from an incoming deep link and accepts only an https link that has
 * a host.
 */
package ru.cydatro.app.core

import android.net.Uri

object SubscriptionDeepLink {
    // Accepts cydatro://add?url=<https link> and returns the embedded link
    fun parse(uri: Uri?): String? {
        // A null uri or any other scheme or host gives null.
        if (uri?.scheme != "cydatro" || uri.host != "add") return null
        val value = uri.getQueryParameter("url") ?: return null
        val parsed = Uri.parse(value)
        return value.takeIf { parsed.scheme == "https" && !parsed.host.isNullOrBlank() }
    }
}
