/*
 * Checks the notification channel: the six channels created at start, posting through
 * showSystemNotification, and taps coming back to Dart as onNotificationTapped calls. Each test
 * launches MainActivity, wraps its messenger in a DartSide and inspects what the shadow
 * NotificationManager holds. A tap is played either by sending the posted content intent and
 * handing the started intent back to the activity, or by launching a new activity with the payload
 * extra.
 */
package com.selvotix.stafftracker

import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationJobsTest {
    private val launch = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val dart = DartSide(launch.get())
    private val manager = shadowOf(launch.get().getSystemService(NotificationManager::class.java))

    /**
     * The pairs become the arguments map, so any key that is left out is simply missing.
     */
    private fun show(vararg arguments: Pair<String, Any>) = dart.call(NOTIFICATIONS, "showSystemNotification", mapOf(*arguments))

    @Test
    fun startCreatesTheSixChannels() {
        assertEquals(
            setOf("channel_leave", "channel_payroll", "channel_tasks", "channel_attendance", "channel_general", "channel_announcements"),
            manager.notificationChannels.map { it.id }.toSet())
    }

    @Test
    fun showPostsUnderTheKeysHashAndFallsBackToGeneral() {
        assertEquals(true, show("title" to "Task", "body" to "Review due", "channelId" to "channel_tasks", "notificationKey" to "t1"))
        assertEquals(true, show("title" to "Hi", "body" to "x", "channelId" to "channel_unknown", "notificationKey" to "g1"))
        // The notification id is the key's String.hashCode(); an unknown channel id falls back to
        // channel_general.
        assertEquals("channel_tasks", manager.getNotification("t1".hashCode()).channelId)
        assertEquals("channel_general", manager.getNotification("g1".hashCode()).channelId)
    }

    @Test
    fun theSameKeyReplacesTheEarlierNotification() {
        show("title" to "Payroll", "body" to "first", "notificationKey" to "p")
        show("title" to "Payroll", "body" to "second", "notificationKey" to "p")
        // The same key gives the same id, so the second post replaces the first.
        assertEquals(1, manager.size())
        assertEquals("second", manager.getNotification("p".hashCode()).extras.getString("android.text"))
    }

    @Test
    fun otherMethodsAndBadArgumentsAreRefused() {
        assertEquals("not implemented", dart.call(NOTIFICATIONS, "cancelAll"))
        // A title of the wrong type gives NOTIF_ERROR, and nothing is posted.
        assertEquals("error NOTIF_ERROR", (show("title" to 5) as String).substringBefore(':'))
        assertEquals(0, manager.size())
    }

    @Test
    fun aTapSendsItsPayloadToDartOnce() {
        show("title" to "Leave", "body" to "approved", "payloadJson" to "{\"id\":7}")
        manager.allNotifications.single().contentIntent.send()
        idle()
        val tap = shadowOf(launch.get().application).nextStartedActivity
        launch.newIntent(tap)
        // Handing over the same tap intent a second time adds nothing, so the payload reaches Dart
        // once.
        launch.newIntent(tap)
        assertEquals(listOf("onNotificationTapped: {\"id\":7}"), dart.received)
    }

    @Test
    fun aTapThatLaunchesTheAppSendsItsPayloadToDart() {
        val tap = Intent(launch.get(), MainActivity::class.java).putExtra("selvotix_notification_payload", "{\"id\":8}")
        val cold = Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        // This DartSide is created after setup(), yet it still sees the call, because the
        // messenger holds sent messages until listenFromDart.
        assertEquals(listOf("onNotificationTapped: {\"id\":8}"), DartSide(cold.get()).received)
    }
}
