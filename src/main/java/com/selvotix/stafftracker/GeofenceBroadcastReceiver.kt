/*
 * Handles geofence transition broadcasts, such as those from the PendingIntent that BootReceiver
 * registers. Each event becomes a transition label, the list of triggering ids and a location. The
 * latest transition is saved to the preferences file whose name BootReceiver also reads, and the
 * same data is then passed to MainActivity.sendGeofenceTransition. Errors and intents without
 * geofencing data are logged and dropped without changing the stored state.
 */
package com.selvotix.stafftracker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingEvent

/**
 * GeofenceBroadcastReceiver
 *
 * Receives PendingIntent broadcasts from Android Geofencing API.
 * Stores state in SharedPreferences and invokes MainActivity to emit transitions.
 */
class GeofenceBroadcastReceiver : BroadcastReceiver() {
    companion object {
        /**
         * Must match the action that BootReceiver sets on the intent wrapped in its PendingIntent.
         */
        const val ACTION_GEOFENCE_EVENT = "com.selvotix.stafftracker.ACTION_GEOFENCE_EVENT"
        const val PREFS_NAME = "selvotix_geofence_state"
        const val KEY_LAST_TRANSITION = "last_transition"
        const val KEY_LAST_TRANSITION_TIME = "last_transition_time"
        const val KEY_LAST_GEOFENCE_ID = "last_geofence_id"
        const val KEY_LAST_LATITUDE = "last_latitude"
        const val KEY_LAST_LONGITUDE = "last_longitude"
        const val TAG = "AcmeGeofence"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // fromIntent gives null when the intent carries no geofencing data.
        val geofencingEvent = GeofencingEvent.fromIntent(intent)
        if (geofencingEvent == null) {
            Log.w(TAG, "GeofencingEvent is null in broadcast receiver")
            return
        }

        // On error the event has no usable transition or geofence list, so nothing is stored or
        // forwarded.
        if (geofencingEvent.hasError()) {
            val errorMessage = GeofenceStatusCodes.getStatusCodeString(geofencingEvent.errorCode)
            Log.e(TAG, "GeofencingEvent error code ${geofencingEvent.errorCode}: $errorMessage")
            return
        }

        // DWELL is mapped even though BootReceiver registers only ENTER and EXIT; any other code
        // becomes UNKNOWN.
        val transitionString = when (geofencingEvent.geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> "ENTER"
            Geofence.GEOFENCE_TRANSITION_EXIT -> "EXIT"
            Geofence.GEOFENCE_TRANSITION_DWELL -> "DWELL"
            else -> "UNKNOWN"
        }

        val triggeringGeofenceIds = geofencingEvent.triggeringGeofences?.map { it.requestId } ?: emptyList()
        // Only the first triggering id is stored, while the full list is forwarded; with no
        // triggering geofences an empty string is stored.
        val lastGeofenceId = triggeringGeofenceIds.firstOrNull() ?: ""

        val triggerLocation = geofencingEvent.triggeringLocation
        // A missing triggering location is recorded as 0.0, 0.0.
        val latitude = triggerLocation?.latitude ?: 0.0
        val longitude = triggerLocation?.longitude ?: 0.0
        // This is the time the broadcast arrived on this device, not the time the transition was
        // detected.
        val timestamp = System.currentTimeMillis()

        Log.i(TAG, "Geofence transition: $transitionString for IDs: $triggeringGeofenceIds at ($latitude, $longitude)")

        // Store the latest transition data in SharedPreferences
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply() writes in the background, so the values may not be on disk yet when MainActivity
        // is called; the Double coordinates are narrowed to Float.
        prefs.edit()
            .putString(KEY_LAST_TRANSITION, transitionString)
            .putLong(KEY_LAST_TRANSITION_TIME, timestamp)
            .putString(KEY_LAST_GEOFENCE_ID, lastGeofenceId)
            .putFloat(KEY_LAST_LATITUDE, latitude.toFloat())
            .putFloat(KEY_LAST_LONGITUDE, longitude.toFloat())
            .apply()

        // Forward the transition to MainActivity
        MainActivity.sendGeofenceTransition(
            transitionString,
            triggeringGeofenceIds,
            latitude,
            longitude,
            timestamp
        )
    }
}
