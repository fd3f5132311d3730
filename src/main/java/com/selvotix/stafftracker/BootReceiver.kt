/*
 * Re-registers one stored workplace geofence with the Play services geofencing client once the
 * device finishes booting, because registered geofences do not survive a restart. The geofence id,
 * centre and radius are read from the same preferences file that GeofenceBroadcastReceiver writes
 * its transition state into. From them it rebuilds an enter/exit geofence whose PendingIntent
 * targets GeofenceBroadcastReceiver with ACTION_GEOFENCE_EVENT, so later transitions flow into
 * that receiver.
 */
package com.selvotix.stafftracker

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices

/**
 * BootReceiver
 *
 * Restores the saved workplace geofence after the device restarts.
 */
class BootReceiver : BroadcastReceiver() {
    companion object {
        const val TAG = "AcmeGeofenceBoot"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // Both the standard boot action and the quick-boot action that some devices send are
        // accepted; any other broadcast is ignored.
        if (action != Intent.ACTION_BOOT_COMPLETED && action != "android.intent.action.QUICKBOOT_POWERON") {
            return
        }

        Log.i(TAG, "Device boot completed, checking for active workplace geofences to restore...")

        val prefs = context.getSharedPreferences(GeofenceBroadcastReceiver.PREFS_NAME, Context.MODE_PRIVATE)
        val activeId = prefs.getString("active_id", null)
        // Coordinates are stored as Float, and the 0f default also means "unset", so a centre at
        // exactly 0,0 cannot be told apart from a missing one.
        val activeLat = prefs.getFloat("active_lat", 0f).toDouble()
        val activeLng = prefs.getFloat("active_lng", 0f).toDouble()
        val activeRadius = prefs.getFloat("active_radius", 0f)

        // If no active geofence is registered, exit
        if (activeId.isNullOrEmpty() || (activeLat == 0.0 && activeLng == 0.0) || activeRadius <= 0f) {
            // Reached when the id is null or empty, when both coordinates are 0 (lat 0 with lng 5
            // still passes), or when the radius is zero or negative.
            Log.i(TAG, "No valid workplace geofence saved in preferences, nothing to restore.")
            return
        }

        try {
            val geofencingClient = LocationServices.getGeofencingClient(context)

            val geofence = Geofence.Builder()
                .setRequestId(activeId)
                .setCircularRegion(activeLat, activeLng, activeRadius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                // Trigger on enter and exit
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                .setLoiteringDelay(30000)
                .build()

            // INITIAL_TRIGGER_ENTER makes the service report ENTER right away if the device is
            // already inside the circle when the fence is added.
            val geofencingRequest = GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofence(geofence)
                .build()

            val geofenceIntent = Intent(context, GeofenceBroadcastReceiver::class.java).apply {
                this.action = GeofenceBroadcastReceiver.ACTION_GEOFENCE_EVENT
            }
            // From Android 12 (S) a mutability flag is mandatory, and the geofencing service must
            // add event extras to this intent, so it has to be mutable.
            val pendingFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent for this
            // receiver and action instead of creating a second one.
            val geofencePendingIntent = PendingIntent.getBroadcast(context, 0, geofenceIntent, pendingFlags)

            // Registration completes asynchronously, and onReceive returns before either listener
            // runs, so the outcome is only logged.
            geofencingClient.addGeofences(geofencingRequest, geofencePendingIntent)
                .addOnSuccessListener {
                    Log.i(TAG, "Successfully restored geofence '$activeId' on boot.")
                }
                .addOnFailureListener { e ->
                    Log.e(TAG, "Failed to restore geofence on boot: ${e.message}", e)
                }

        } catch (e: SecurityException) {
            // addGeofences throws SecurityException when location permission has not been granted;
            // the fence then stays unregistered.
            Log.w(TAG, "Location permission missing on boot, cannot restore geofence: ${e.message}")
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected error restoring geofence on boot: ${e.message}", e)
        }
    }
}
