// The host's (device's) part under Robolectric, never main code: the VPN interface that establish() hands back,
// the user's answer to the VPN consent screen, and running the services the app starts.
package ru.cydatro.host

import android.app.Activity
import android.app.Application
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.activity.ComponentActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import ru.cydatro.app.core.CydaTroVpnService

// Under Robolectric there is no VPN device, so establish() returns null; this shadow plays the device.
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe().also { it[1].close() }[0]
}

object VpnHost {
    // One controller per application, so a later STOP reaches the instance that connected.
    private var services: Pair<Application, ServiceController<CydaTroVpnService>>? = null

    /** Answers the pending VPN consent launch (from VpnService.prepare) with RESULT_OK. */
    fun grantConsent(activity: ComponentActivity) {
        val shadow = shadowOf(activity)
        val request = shadow.nextStartedActivityForResult ?: error("No VPN consent screen was launched")
        shadow.receiveResult(request.intent, Activity.RESULT_OK, null)
    }

    /** Runs every intent the app started as a service, in order, on CydaTroVpnService. */
    fun runStartedServices(app: Application) {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val current = services?.takeIf { it.first === app }?.second
            if (current != null) current.withIntent(intent).startCommand(0, 1)
            else services = app to Robolectric.buildService(CydaTroVpnService::class.java, intent).create().startCommand(0, 1)
        }
    }
}
