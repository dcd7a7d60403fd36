/*
 * Reports whether Google Play services is usable on the device. A null context or any thrown
 * exception yields false.
 */
package app.jaltezo.ui

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

object PlayServicesChecker {
    fun isPlayServicesAvailable(context: Context?): Boolean = try {
        context?.let { GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(it) } == ConnectionResult.SUCCESS
    } catch (ignore: Exception) { false }
}
