/*
 * Registers itself with the system LocationManager for GPS-provider fixes and passes each fix to
 * the IGPSActivity it was given. Updates start as soon as an instance is built. stopGPS removes
 * the listener and resumeGPS registers it again, with isRunning recording which of the two last
 * succeeded.
 */
package np.com.softwel.asmfieldmonitoring

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle

/** Starts GPS location updates and hands each location to the screen that asked for them. */
class GPS(activity: Activity, private val igpsActivity: IGPSActivity) : LocationListener {

    private val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    var isRunning = false
        private set

    init {
        resumeGPS()
    }

    @SuppressLint("MissingPermission")
    fun resumeGPS() {
        try {
            // Asks for a fix about every 1000 ms with a 0 m minimum distance, so only time paces
            // the updates; a SecurityException leaves isRunning unchanged.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this)
            isRunning = true
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
    }

    fun stopGPS() {
        locationManager.removeUpdates(this)
        isRunning = false
    }

    override fun onLocationChanged(location: Location) {
        igpsActivity.locationChanged(location)
    }

    // abstract before API 30: a phone calls them
    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}
}
