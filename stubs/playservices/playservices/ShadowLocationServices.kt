// Stand-in, for Robolectric only, for the Google Play services app behind LocationServices: both
// getGeofencingClient overloads answer with the device's one in-memory geofencing client.
package playservices

import android.app.Activity
import android.content.Context
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.LocationServices
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic @Implementation
        fun getGeofencingClient(activity: Activity): GeofencingClient = PlayServicesGeofencing

        @JvmStatic @Implementation
        fun getGeofencingClient(context: Context): GeofencingClient = PlayServicesGeofencing
    }
}
