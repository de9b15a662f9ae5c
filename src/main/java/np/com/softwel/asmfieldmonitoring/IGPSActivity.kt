/*
 * Callback through which GPS delivers each new location fix to its screen.
 */
package np.com.softwel.asmfieldmonitoring

import android.location.Location

interface IGPSActivity {
    fun locationChanged(location: Location)
}
