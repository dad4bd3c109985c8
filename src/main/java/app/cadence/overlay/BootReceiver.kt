package app.cadence.overlay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Settings

/** Starts the overlay after boot (if auto-start and the overlay are on) or after an app update. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> {
                val p = Prefs(context)
                // Boot starts only with both auto-start and the overlay on; a package replace
                // skips these two checks and always restarts.
                if (!p.autoStart && intent.action == Intent.ACTION_BOOT_COMPLETED) return
                if (!p.overlayOn && intent.action == Intent.ACTION_BOOT_COMPLETED) return
                // No start of any kind while overlay permission is missing.
                if (!Settings.canDrawOverlays(context)) return
                context.startForegroundService(Intent(context, OverlayService::class.java))
            }
        }
    }
}
