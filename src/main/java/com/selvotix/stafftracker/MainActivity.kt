/*
 * Bridges a Flutter app to Android for two jobs: system notifications and geofences. At startup
 * six notification channels are created; Dart then calls showSystemNotification over one method
 * channel, and a tap on the posted notification brings an intent back to this activity, which
 * forwards the stored payload to Dart as onNotificationTapped. A second method channel registers,
 * removes, clears and reports geofences, keeping the active region in the SharedPreferences file
 * named by GeofenceBroadcastReceiver.PREFS_NAME. Transitions go back to Dart through the
 * companion's sendGeofenceTransition, which writes to the EventSink that the event channel sets.
 * Both method channels and the geofencing client exist only after configureFlutterEngine has run.
 */
package com.selvotix.stafftracker

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    /**
     * Assigned in configureFlutterEngine before the geofence channel's handler is installed, so
     * every handler that reads it runs after it is set.
     */
    private lateinit var geofencingClient: GeofencingClient
    /**
     * Stays null until configureFlutterEngine creates the notifications channel;
     * handleNotificationIntent skips the Dart call while it is null.
     */
    private var notifMethodChannel: MethodChannel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        createNotificationChannels()
        handleNotificationIntent(intent)
    }

    /**
     * The notification intent sets SINGLE_TOP and CLEAR_TOP, so a tap while this activity is on
     * top arrives here rather than in onCreate. setIntent makes later getIntent calls return this
     * tap's intent instead of the launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleNotificationIntent(intent)
    }

    /**
     * Reads the extra that showSystemNotification puts on its tap intent; a missing or empty
     * string does nothing.
     */
    private fun handleNotificationIntent(intent: Intent?) {
        if (intent == null) return
        val payloadJson = intent.getStringExtra("selvotix_notification_payload")
        if (!payloadJson.isNullOrEmpty()) {
            // Remove the payload so the tap is delivered only once
            intent.removeExtra("selvotix_notification_payload")
            notifMethodChannel?.invokeMethod("onNotificationTapped", payloadJson)
        }
    }

    /**
     * Channel IDs here must match the list accepted in showSystemNotification. Creating a channel
     * whose ID already exists does not make a duplicate, so running this on every onCreate is
     * harmless.
     */
    private fun createNotificationChannels() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        // Every channel uses IMPORTANCE_HIGH with vibration on; only the ID, name and description
        // differ between the six.
        val leaveChannel = NotificationChannel("channel_leave", "Leave Requests & Approvals", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Alerts for leave request approvals and rejections"
            enableVibration(true)
        }
        val payrollChannel = NotificationChannel("channel_payroll", "Payroll & Salary Advances", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Alerts for salary advances and payroll updates"
            enableVibration(true)
        }
        val tasksChannel = NotificationChannel("channel_tasks", "Tasks & Work Reviews", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Alerts for assigned tasks, reviews, and rewards"
            enableVibration(true)
        }
        val attendanceChannel = NotificationChannel("channel_attendance", "Attendance & Live Alerts", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Alerts for attendance, shifts, and schedule updates"
            enableVibration(true)
        }
        val generalChannel = NotificationChannel("channel_general", "General Notifications", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "General operational notifications and updates"
            enableVibration(true)
        }
        val announcementChannel = NotificationChannel("channel_announcements", "Announcements", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Company broadcasts and organizational notices"
            enableVibration(true)
        }

        val channels = listOf(leaveChannel, payrollChannel, tasksChannel, attendanceChannel, generalChannel, announcementChannel)
        for (channel in channels) {
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Posts one notification whose tap reopens this activity carrying payloadJson. The
     * notificationKey decides both the notification ID and the PendingIntent request code.
     */
    private fun showSystemNotification(title: String, body: String, channelId: String, notificationKey: String, payloadJson: String?) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        // Fall back to the general channel for unknown channel IDs
        val validChannelId = when (channelId) {
            "channel_leave", "channel_payroll", "channel_tasks", "channel_attendance", "channel_general", "channel_announcements" -> channelId
            else -> "channel_general"
        }

        // Tapping delivers this intent to MainActivity; a non-empty payload becomes the extra that
        // handleNotificationIntent reads.
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (!payloadJson.isNullOrEmpty()) {
                putExtra("selvotix_notification_payload", payloadJson)
            }
        }
        
        // Equal keys always give equal IDs, so a second post with the same key replaces the first
        // instead of stacking. For example, the channel handler's default key "Leave_Approved" for
        // title "Leave" and body "Approved" makes every identical title/body pair share one
        // notification.
        val notificationId = notificationKey.hashCode()
        
        // Using the notification ID as the request code keeps a separate PendingIntent per key.
        // Intents that differ only in extras would otherwise share one PendingIntent, and
        // FLAG_UPDATE_CURRENT would overwrite older notifications' payloads with the newest one.
        val pendingIntent = PendingIntent.getActivity(
            this, 
            notificationId, 
            intent, 
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The small icon is the app's own launcher icon resource. BigTextStyle shows the whole
        // body when expanded, and auto-cancel dismisses the notification when it is tapped.
        val builder = NotificationCompat.Builder(this, validChannelId)
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        notificationManager.notify(notificationId, builder.build())
    }

    /**
     * Runs once the Flutter engine exists. It is the only place where the two method channels and
     * the event channel are wired, so nothing here can reach Dart before it has run.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        geofencingClient = LocationServices.getGeofencingClient(this)

        // Custom Notification channels MethodChannel setup
        val notifChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.selvotix.stafftracker/notifications")
        notifMethodChannel = notifChannel
        // Replies through result exactly once per call: true on success, NOTIF_ERROR if building
        // or posting throws, notImplemented for any other method name.
        notifChannel.setMethodCallHandler { call, result ->
            if (call.method == "showSystemNotification") {
                try {
                    val title = call.argument<String>("title") ?: "SELVOTIX HRMS"
                    val body = call.argument<String>("body") ?: ""
                    val channelId = call.argument<String>("channelId") ?: "channel_general"
                    // With no key given, title and body joined by an underscore act as the key, so
                    // the dedup described in showSystemNotification applies to identical messages.
                    val notificationKey = call.argument<String>("notificationKey") ?: "${title}_${body}"
                    val payloadJson = call.argument<String>("payloadJson")
                    showSystemNotification(title, body, channelId, notificationKey, payloadJson)
                    result.success(true)
                } catch (e: Exception) {
                    result.error("NOTIF_ERROR", e.localizedMessage, null)
                }
            } else {
                result.notImplemented()
            }
        }

        val geofenceChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.selvotix.stafftracker/geofence")
        // Each branch hands result to a helper that must reply exactly once, either at once or
        // from a Play services task listener.
        geofenceChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "registerGeofence" -> {
                    handleRegisterGeofence(call, result)
                }
                "removeGeofence" -> {
                    handleRemoveGeofence(call, result)
                }
                "clearAllGeofences" -> {
                    handleClearAllGeofences(result)
                }
                "getGeofenceStatus" -> {
                    handleGetGeofenceStatus(result)
                }
                else -> result.notImplemented()
            }
        }

        val eventChannel = EventChannel(flutterEngine.dartExecutor.binaryMessenger, "com.selvotix.stafftracker/geofence_events")
        // The sink is stored in the companion object, not on this instance, so code outside the
        // activity can reach it through sendGeofenceTransition. Once it is cancelled the sink is
        // null and transitions are dropped.
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                eventSink = events
                Log.i(TAG, "Geofence EventChannel listener subscribed")
            }
            override fun onCancel(arguments: Any?) {
                eventSink = null
                Log.i(TAG, "Geofence EventChannel listener unsubscribed")
            }
        })
    }

    /**
     * Request code 0 and a fixed action give the same PendingIntent identity on every call. This
     * is what lets removeGeofences in handleClearAllGeofences match the geofences added in
     * handleRegisterGeofence. From Android S on, the flag must be MUTABLE so that Play services
     * can add transition data to the broadcast.
     */
    private fun getGeofencePendingIntent(): PendingIntent {
        val intent = Intent(this, GeofenceBroadcastReceiver::class.java).apply {
            action = GeofenceBroadcastReceiver.ACTION_GEOFENCE_EVENT
        }
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        return PendingIntent.getBroadcast(this, 0, intent, flag)
    }

    /**
     * Registers one circular fence that watches enter and exit and never expires. Radius defaults
     * to 100 m and is narrowed to Float, so 150.0 becomes 150f. The id defaults to
     * "default_workplace", and latitude and longitude are required.
     */
    private fun handleRegisterGeofence(call: MethodCall, result: MethodChannel.Result) {
        val id = call.argument<String>("id") ?: "default_workplace"
        val lat = call.argument<Double>("latitude")
        val lng = call.argument<Double>("longitude")
        val radius = (call.argument<Double>("radius") ?: 100.0).toFloat()

        if (lat == null || lng == null) {
            result.error("INVALID_ARGS", "Latitude and Longitude are required", null)
            return
        }

        // This check returns before the client is called, so a denied permission reaches Dart as
        // PERMISSION_DENIED rather than as a failed task.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            result.error("PERMISSION_DENIED", "ACCESS_FINE_LOCATION is required to register geofence", null)
            return
        }

        try {
            val geofence = Geofence.Builder()
                .setRequestId(id)
                .setCircularRegion(lat, lng, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(
                    Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT
                )
                .setLoiteringDelay(30000) // 30-second loitering delay
                .build()

            // INITIAL_TRIGGER_ENTER fires an enter event at once if the device is already inside
            // the region when it is registered.
            val request = GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofence(geofence)
                .build()

            val pendingIntent = getGeofencePendingIntent()

            // The reply is sent asynchronously from one of the two listeners. The synchronous
            // catch below only covers exceptions thrown while building or submitting the request.
            geofencingClient.addGeofences(request, pendingIntent)
                .addOnSuccessListener {
                    Log.i(TAG, "Successfully registered geofence: $id ($lat, $lng, r=${radius}m)")
                    
                    // Persist active geofence configuration in SharedPreferences
                    val prefs = getSharedPreferences(GeofenceBroadcastReceiver.PREFS_NAME, Context.MODE_PRIVATE)
                    // Written only after the client accepts the fence. A single set of active_*
                    // keys holds just the most recent registration, so registering a second id
                    // replaces the stored record of the first.
                    prefs.edit()
                        .putString("active_id", id)
                        .putFloat("active_lat", lat.toFloat())
                        .putFloat("active_lng", lng.toFloat())
                        .putFloat("active_radius", radius)
                        .apply()

                    // Radius is sent back as a Double, so Dart gets the same numeric type it sent
                    // even though the stored value is a Float.
                    result.success(mapOf(
                        "success" to true,
                        "id" to id,
                        "latitude" to lat,
                        "longitude" to lng,
                        "radius" to radius.toDouble()
                    ))
                }
                .addOnFailureListener { e ->
                    Log.e(TAG, "Failed to register geofence: ${e.message}", e)
                    result.error("GEOFENCE_REGISTRATION_FAILED", e.message, null)
                }
        } catch (e: Exception) {
            Log.e(TAG, "Exception registering geofence: ${e.message}", e)
            result.error("GEOFENCE_EXCEPTION", e.message, null)
        }
    }

    /**
     * Removes one fence by request id. The stored active_* keys are erased only if they describe
     * that same id, so removing some other id leaves the status record as it is.
     */
    private fun handleRemoveGeofence(call: MethodCall, result: MethodChannel.Result) {
        val id = call.argument<String>("id")
        if (id.isNullOrEmpty()) {
            result.error("INVALID_ARGS", "Geofence id is required to remove", null)
            return
        }

        try {
            geofencingClient.removeGeofences(listOf(id))
                .addOnSuccessListener {
                    Log.i(TAG, "Successfully removed geofence: $id")
                    
                    val prefs = getSharedPreferences(GeofenceBroadcastReceiver.PREFS_NAME, Context.MODE_PRIVATE)
                    if (prefs.getString("active_id", null) == id) {
                        prefs.edit()
                            .remove("active_id")
                            .remove("active_lat")
                            .remove("active_lng")
                            .remove("active_radius")
                            .apply()
                    }
                    result.success(mapOf("success" to true, "id" to id))
                }
                .addOnFailureListener { e ->
                    Log.e(TAG, "Failed to remove geofence $id: ${e.message}", e)
                    result.error("GEOFENCE_REMOVAL_FAILED", e.message, null)
                }
        } catch (e: Exception) {
            result.error("GEOFENCE_EXCEPTION", e.message, null)
        }
    }

    private fun handleClearAllGeofences(result: MethodChannel.Result) {
        try {
            // Removes every fence tied to the shared PendingIntent. On success, clear() empties
            // the whole preferences file, including the last-transition keys that
            // handleGetGeofenceStatus reads.
            geofencingClient.removeGeofences(getGeofencePendingIntent())
                .addOnSuccessListener {
                    Log.i(TAG, "Cleared all registered geofences")
                    
                    getSharedPreferences(GeofenceBroadcastReceiver.PREFS_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .clear()
                        .apply()
                    result.success(mapOf("success" to true))
                }
                .addOnFailureListener { e ->
                    Log.e(TAG, "Failed to clear geofences: ${e.message}", e)
                    result.error("GEOFENCE_CLEAR_FAILED", e.message, null)
                }
        } catch (e: Exception) {
            result.error("GEOFENCE_EXCEPTION", e.message, null)
        }
    }

    /**
     * Reads back only what is stored locally, not the client's live registrations. Missing floats
     * come back as 0.0, so has_active_geofence, not a zero coordinate, tells whether a fence is
     * stored. Float keeps about seven significant digits, so coordinates can differ from the
     * registered Doubles in their last decimals.
     */
    private fun handleGetGeofenceStatus(result: MethodChannel.Result) {
        val prefs = getSharedPreferences(GeofenceBroadcastReceiver.PREFS_NAME, Context.MODE_PRIVATE)
        val activeId = prefs.getString("active_id", null)
        val activeLat = prefs.getFloat("active_lat", 0.0f).toDouble()
        val activeLng = prefs.getFloat("active_lng", 0.0f).toDouble()
        val activeRadius = prefs.getFloat("active_radius", 0.0f).toDouble()
        val lastTransition = prefs.getString(GeofenceBroadcastReceiver.KEY_LAST_TRANSITION, null)
        // Reads as 0 when no transition has been stored.
        val lastTransitionTime = prefs.getLong(GeofenceBroadcastReceiver.KEY_LAST_TRANSITION_TIME, 0L)
        val lastGeofenceId = prefs.getString(GeofenceBroadcastReceiver.KEY_LAST_GEOFENCE_ID, null)

        result.success(mapOf(
            "has_active_geofence" to !activeId.isNullOrEmpty(),
            "active_id" to activeId,
            "active_latitude" to activeLat,
            "active_longitude" to activeLng,
            "active_radius" to activeRadius,
            "last_transition" to lastTransition,
            "last_transition_time" to lastTransitionTime,
            "last_geofence_id" to lastGeofenceId
        ))
    }

    companion object {
        const val TAG = "SelvotixGeofence"
        /**
         * Shared by the stream handler, which sets and clears it, and by sendGeofenceTransition,
         * which reads it on the main thread.
         */
        var eventSink: EventChannel.EventSink? = null
        /**
         * Bound to the main looper, so every posted block runs on the Android UI thread.
         */
        private val mainHandler = Handler(Looper.getMainLooper())

        /**
         * Can be called from any thread, because the emit is posted to the main thread, where
         * Flutter requires EventSink calls. The sink is read when the block runs, not when it is
         * posted, so a listener that cancels in between means the event is dropped quietly.
         */
        fun sendGeofenceTransition(transition: String, triggeringIds: List<String>, latitude: Double, longitude: Double, timestamp: Long) {
            mainHandler.post {
                try {
                    eventSink?.success(
                        mapOf(
                            "transition" to transition,
                            "ids" to triggeringIds,
                            "latitude" to latitude,
                            "longitude" to longitude,
                            "timestamp" to timestamp
                        )
                    )
                } catch (e: Exception) {
                    // Only logs the failure, so the caller never learns whether the event reached
                    // Dart.
                    Log.w(TAG, "Failed to emit geofence transition to Flutter: ${e.message}")
                }
            }
        }
    }
}
