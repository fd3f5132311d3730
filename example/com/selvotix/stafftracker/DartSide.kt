package com.selvotix.stafftracker

import android.os.Looper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

const val NOTIFICATIONS = "com.selvotix.stafftracker/notifications"
const val GEOFENCE = "com.selvotix.stafftracker/geofence"
const val GEOFENCE_EVENTS = "com.selvotix.stafftracker/geofence_events"

/** Plays the Dart side of the app's channels over the stand-in engine's messenger. */
class DartSide(activity: FlutterActivity) {
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger

    /** What the Dart side has received from the app, in order. */
    val received = mutableListOf<Any?>()

    init {
        messenger.listenFromDart(NOTIFICATIONS) { call -> (call as MethodCall).let { received += "${it.method}: ${it.arguments}" } }
        messenger.listenFromDart(GEOFENCE_EVENTS) { event -> received += event }
    }

    /** Calls a method and waits for its answer; an error reads "error CODE: message". */
    fun call(channel: String, method: String, arguments: Any? = null): Any? {
        var answer: Any? = "no answer"
        messenger.callFromDart(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error $errorCode: $errorMessage" }
            override fun notImplemented() { answer = "not implemented" }
        })
        idle()
        return answer
    }
}

/** Runs what is waiting on the main thread: task listeners, broadcasts, posted events. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()
