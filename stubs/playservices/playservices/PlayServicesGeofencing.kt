// Stand-in for the Google Play services app's geofencing and for the device's location: keeps the
// registered geofences and, given a location fix, fires the PendingIntent of each fence whose inside
// or outside state changes, with the extras that the real GeofencingEvent.fromIntent reads.
package playservices

import android.app.PendingIntent
import android.content.Intent
import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.internal.ApiKey
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.RuntimeEnvironment

object PlayServicesGeofencing : GeofencingClient {
    private class Fence(val geofence: Geofence, val pendingIntent: PendingIntent, var inside: Boolean = false)

    private val fences = LinkedHashMap<String, Fence>()
    private var location: Location? = null

    /** The geofence ids kept now. */
    val registeredIds: Set<String> get() = fences.keys

    /**
     * Each fence is kept with no expiry and no count limit, unlike Play services, which drops a
     * fence when its expiration duration ends and caps fences per app.
     */
    override fun addGeofences(request: GeofencingRequest, pendingIntent: PendingIntent): Task<Void> {
        for (geofence in request.geofences) {
            val fence = Fence(geofence, pendingIntent)
            fences[geofence.requestId] = fence
            check(fence)
        }
        return Tasks.forResult(null)
    }

    override fun removeGeofences(pendingIntent: PendingIntent): Task<Void> {
        fences.values.removeAll { it.pendingIntent == pendingIntent }
        return Tasks.forResult(null)
    }

    override fun removeGeofences(ids: List<String>): Task<Void> {
        fences.keys.removeAll(ids.toSet())
        return Tasks.forResult(null)
    }

    override fun getApiKey(): ApiKey<Api.ApiOptions.NoOptions> = throw UnsupportedOperationException()

    /** A location fix of the device. */
    fun moveDevice(latitude: Double, longitude: Double) {
        location = Location("stand-in").also {
            it.latitude = latitude
            it.longitude = longitude
            it.time = System.currentTimeMillis()
        }
        fences.values.toList().forEach(::check)
    }

    fun reset() {
        fences.clear()
        location = null
    }

    private fun check(fence: Fence) {
        val fix = location ?: return
        val g = fence.geofence
        val distance = FloatArray(1)
        Location.distanceBetween(fix.latitude, fix.longitude, g.latitude, g.longitude, distance)
        val inside = distance[0] <= g.radius
        if (inside == fence.inside) return
        fence.inside = inside
        // Only ENTER and EXIT are ever sent, unlike Play services, which also fires DWELL for
        // fences that ask for it.
        val transition = if (inside) Geofence.GEOFENCE_TRANSITION_ENTER else Geofence.GEOFENCE_TRANSITION_EXIT
        if (g.transitionTypes and transition == 0) return
        val parcel = Parcel.obtain()
        (g as Parcelable).writeToParcel(parcel, 0)
        val marshalled = parcel.marshall()
        parcel.recycle()
        val extras = Intent()
            .putExtra("com.google.android.location.intent.extra.transition", transition)
            .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(marshalled))
            .putExtra("com.google.android.location.intent.extra.triggering_location", fix)
        fence.pendingIntent.send(RuntimeEnvironment.getApplication(), 0, extras)
    }
}
