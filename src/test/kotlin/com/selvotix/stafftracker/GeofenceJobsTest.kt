/*
 * Checks the geofence channel end to end: registering, removing and clearing fences, the events
 * that device moves produce, and the restore of the saved fence after boot. Each test launches a
 * fresh MainActivity with a DartSide on its messenger and drives PlayServicesGeofencing through
 * move(). It reads the outcome from the method answers, from the ids that PlayServicesGeofencing
 * keeps, and from the getGeofenceStatus map or the preferences file the app writes.
 */
package com.selvotix.stafftracker

import android.Manifest
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import playservices.PlayServicesGeofencing

@RunWith(RobolectricTestRunner::class)
class GeofenceJobsTest {
    /**
     * PlayServicesGeofencing is one object that outlives each test, so its fences and its last fix
     * are cleared here; this block runs before the activity launch below because Kotlin runs
     * initialisers in the order of the class body.
     */
    init {
        PlayServicesGeofencing.reset()
    }

    private val launch = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val app = launch.get().application
    private val dart = DartSide(launch.get())
    /**
     * The tests read this file directly to see transitions that never reach Dart.
     */
    private val prefs = app.getSharedPreferences("selvotix_geofence_state", Context.MODE_PRIVATE)
    private val office = mapOf("id" to "hq", "latitude" to 12.97, "longitude" to 77.59, "radius" to 200.0)

    /**
     * The permission is granted on every call so that only the arguments decide the answer; the
     * permission test calls dart.call itself instead.
     */
    private fun register(arguments: Map<String, Any> = office): Any? {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        return dart.call(GEOFENCE, "registerGeofence", arguments)
    }

    private fun move(latitude: Double, longitude: Double) {
        PlayServicesGeofencing.moveDevice(latitude, longitude)
        idle()
    }

    @Suppress("UNCHECKED_CAST")
    private fun status() = dart.call(GEOFENCE, "getGeofenceStatus") as Map<String, Any?>

    @Test
    fun registerAddsSavesAndAnswers() {
        // The answer echoes the fence's arguments with a success flag.
        assertEquals(mapOf("success" to true, "id" to "hq", "latitude" to 12.97, "longitude" to 77.59, "radius" to 200.0), register())
        assertEquals(setOf("hq"), PlayServicesGeofencing.registeredIds)
        assertEquals("hq", status()["active_id"])
        assertEquals(200.0, status()["active_radius"])
    }

    @Test
    fun registerRefusesMissingCoordinatesAndMissingPermission() {
        // substringBefore(':') keeps only "error CODE" from DartSide's "error CODE: message".
        assertEquals("error PERMISSION_DENIED", (dart.call(GEOFENCE, "registerGeofence", office) as String).substringBefore(':'))
        assertEquals("error INVALID_ARGS", (register(office - "latitude") as String).substringBefore(':'))
        assertTrue(PlayServicesGeofencing.registeredIds.isEmpty())
    }

    @Test
    fun removeClearsOnlyTheActiveGeofence() {
        register()
        // Removing an id that is not active still answers success and leaves hq registered.
        assertEquals(mapOf("success" to true, "id" to "site2"), dart.call(GEOFENCE, "removeGeofence", mapOf("id" to "site2")))
        assertEquals("hq", status()["active_id"])
        dart.call(GEOFENCE, "removeGeofence", mapOf("id" to "hq"))
        assertEquals(false, status()["has_active_geofence"])
        assertTrue(PlayServicesGeofencing.registeredIds.isEmpty())
    }

    @Test
    fun clearAllRemovesFencesAndTheLastTransition() {
        register()
        // The move to the centre records ENTER, which gives clearAllGeofences a last transition to
        // drop.
        move(12.97, 77.59)
        assertEquals(mapOf("success" to true), dart.call(GEOFENCE, "clearAllGeofences"))
        assertTrue(PlayServicesGeofencing.registeredIds.isEmpty())
        assertEquals(null, status()["last_transition"])
    }

    @Test
    fun transitionsReachDartAndTheStatus() {
        dart.call(GEOFENCE_EVENTS, "listen")
        register()
        move(12.97, 77.59)
        // 12.99 is 0.02° of latitude, about 2.2 km, from the centre, well beyond 200 m, so this
        // gives EXIT.
        move(12.99, 77.59)
        assertEquals(listOf("ENTER", "EXIT"), dart.received.map { (it as Map<*, *>)["transition"] })
        assertEquals(listOf("hq"), (dart.received[0] as Map<*, *>)["ids"])
        assertEquals("EXIT", status()["last_transition"])
        assertEquals("hq", status()["last_geofence_id"])
    }

    @Test
    fun aTransitionWithNoListenerIsStillStored() {
        dart.call(GEOFENCE_EVENTS, "listen")
        // After cancel, the transition is written to the preferences but is not sent to Dart.
        dart.call(GEOFENCE_EVENTS, "cancel")
        register()
        move(12.97, 77.59)
        assertTrue(dart.received.isEmpty())
        assertEquals("ENTER", prefs.getString("last_transition", null))
    }

    @Test
    fun bootRestoresTheSavedGeofence() {
        register()
        // This stands for a reboot, which drops the registered fences while the preferences
        // survive it.
        PlayServicesGeofencing.reset()
        // QUICKBOOT_POWERON restores the fence just as BOOT_COMPLETED does.
        app.sendBroadcast(Intent("android.intent.action.QUICKBOOT_POWERON"))
        idle()
        assertEquals(setOf("hq"), PlayServicesGeofencing.registeredIds)
        move(12.97, 77.59)
        assertEquals("ENTER", prefs.getString("last_transition", null))
    }

    @Test
    fun bootWithNothingSavedOrAnotherActionRestoresNothing() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        // commit() writes synchronously, so the receiver below finds a saved fence, yet
        // LOCKED_BOOT_COMPLETED still restores nothing.
        prefs.edit().putString("active_id", "hq").putFloat("active_lat", 1f).putFloat("active_lng", 1f).putFloat("active_radius", 50f).commit()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        idle()
        assertTrue(PlayServicesGeofencing.registeredIds.isEmpty())
    }
}
