/*
 * Starts the app edge-to-edge with transparent dark system bars, reads a subscription link from
 * the launching intent, and passes it to the Compose root inside the app theme.
 */
package ru.cydatro.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import ru.cydatro.app.core.SubscriptionDeepLink
import ru.cydatro.app.ui.CydaTroApp
import ru.cydatro.app.ui.theme.CydaTroTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
        )
        // A missing or rejected link becomes an empty string, so the UI always gets a non-null
        // value.
        val importedLink = SubscriptionDeepLink.parse(intent?.data).orEmpty()
        setContent {
            CydaTroTheme { CydaTroApp(importedLink) }
        }
    }
}
