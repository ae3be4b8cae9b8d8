package com.norvefen.rehla

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

// On boot, restart the trip service and open the dashboard, but only when
// fine location is granted.
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        Store.ensure(context)
        val canLocate = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // Without fine location, neither the service nor the dashboard starts. Store is still
        // prepared on every boot.
        if (!canLocate) return
        try {
            ContextCompat.startForegroundService(context, Intent(context, TripService::class.java))
        } catch (e: Exception) {
            // starting the service may be refused; ignored
        }
        // Separate try blocks let the dashboard open even if the service start was refused. A
        // receiver context has no task, hence FLAG_ACTIVITY_NEW_TASK.
        try {
            context.startActivity(
                Intent(context, DashboardActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            )
        } catch (e: Exception) {
            // launching the activity may be refused; ignored
        }
    }
}
