/*
 * Runs the app end to end under Robolectric and prints each step's result: it launches
 * MainActivity, plays the Dart side over the engine's messenger, posts and taps a notification,
 * then registers a geofence, moves the device through it, removes and clears fences, and restores
 * a saved fence after a boot broadcast. Control goes from DartSide calls into the app's handlers
 * and comes back to Dart through the notification's content intent, the geofence PendingIntents
 * that PlayServicesGeofencing fires, and the boot receiver. idle() follows each of these so that
 * the queued main-thread work reaches the app before the next print.
 */
package com.selvotix.stafftracker

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import playservices.PlayServicesGeofencing

/** Starts the app as Android does and plays its Dart side: mvn -q test -Dtest=StaffTrackerExample */
@RunWith(RobolectricTestRunner::class)
class StaffTrackerExample {
    @Test
    fun run() {
        val launch = Robolectric.buildActivity(MainActivity::class.java).setup()
        val app = launch.get().application
        // DartSide is built after setup(), because the engine exists only once onCreate has run.
        val dart = DartSide(launch.get())
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        println("Notification channels: ${notifications.notificationChannels.map { it.id }}")

        println("showSystemNotification -> " + dart.call(NOTIFICATIONS, "showSystemNotification", mapOf(
            "title" to "Leave approved", "body" to "Your leave for 20 Dec is approved", "channelId" to "channel_leave",
            "notificationKey" to "leave_42", "payloadJson" to """{"type":"leave","id":42}""")))
        // single() throws unless exactly one notification was posted.
        val posted = notifications.allNotifications.single()
        println("Posted on ${posted.channelId}: ${posted.extras.getString(Notification.EXTRA_TITLE)}")

        // Robolectric records the activity that the sent intent starts without delivering it, so
        // newIntent hands that intent to the running activity, as a tap would.
        posted.contentIntent.send()
        idle()
        launch.newIntent(shadowOf(app).nextStartedActivity)
        println("Dart side after the tap: ${dart.received}")

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Without this listen call, transitions are stored but are not sent to Dart.
        dart.call(GEOFENCE_EVENTS, "listen")
        val office = mapOf("id" to "hq", "latitude" to 51.5074, "longitude" to -0.1278, "radius" to 150.0)
        println("registerGeofence -> " + dart.call(GEOFENCE, "registerGeofence", office))
        // This fix is about 13 m from the centre, inside the 150 m radius, so it gives ENTER;
        // 51.52 is about 1.4 km north, so it gives EXIT.
        PlayServicesGeofencing.moveDevice(51.5075, -0.1277)
        idle()
        PlayServicesGeofencing.moveDevice(51.52, -0.1278)
        idle()
        // drop(1) skips the onNotificationTapped entry left by the earlier tap.
        println("Geofence events: ${dart.received.drop(1)}")
        println("getGeofenceStatus -> " + dart.call(GEOFENCE, "getGeofenceStatus"))
        println("removeGeofence -> " + dart.call(GEOFENCE, "removeGeofence", mapOf("id" to "hq")))
        println("clearAllGeofences -> " + dart.call(GEOFENCE, "clearAllGeofences"))

        dart.call(GEOFENCE, "registerGeofence", office)
        // This empties the fences, as a reboot does, which leaves only what the app saved for the
        // boot receiver to restore.
        PlayServicesGeofencing.reset()
        println("Rebooting; fences kept by Play services: ${PlayServicesGeofencing.registeredIds}")
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        println("After BOOT_COMPLETED: ${PlayServicesGeofencing.registeredIds}")
        // A fix at the exact centre enters the restored fence, so the last received event is that
        // ENTER.
        PlayServicesGeofencing.moveDevice(51.5074, -0.1278)
        idle()
        println("Event after the boot: ${dart.received.last()}")
    }
}
