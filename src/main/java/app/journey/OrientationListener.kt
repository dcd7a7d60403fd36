/*
 * Derives portrait or landscape from accelerometer readings and stores each change on the journey
 * activity. It also pushes that change to the activity view model's deviceOrientation. Whichever
 * axis has the larger absolute reading decides: y means portrait and x means landscape.
 */
package app.journey

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import com.jaltezo.sdk.journey.JalteZoSDKJourneyActivity
import kotlin.math.abs

internal class OrientationListener(val activity: JalteZoSDKJourneyActivity) : SensorEventListener {

    /**
     * Changes in accuracy do not affect the orientation, so they are ignored.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    override fun onSensorChanged(sensorEvent: SensorEvent?) {
        if (sensorEvent != null) {
            val sensor = sensorEvent.sensor
            if (sensor != null && sensor.type == Sensor.TYPE_ACCELEROMETER) {
                // For x=0.5 and y=9.8, |y| is larger and y>1, so portrait is chosen. For x=-9.8
                // and y=0.3, the else branch picks landscape. Equal magnitudes also go to the
                // landscape branch.
                if (abs(sensorEvent.values[1]) > abs(sensorEvent.values[0])) {
                    // Readings within ±1 leave the orientation unchanged. The check posts a value
                    // only when the orientation actually changes.
                    if ((sensorEvent.values[1] > 1 || sensorEvent.values[1] < -1) && activity.deviceOrientation != "portrait") {
                        activity.deviceOrientation = "portrait"
                        activity.viewModel.deviceOrientation.value = activity.deviceOrientation
                    }
                } else {
                    if ((sensorEvent.values[0] > 1 || sensorEvent.values[0] < -1) && activity.deviceOrientation != "landscape") {
                        activity.deviceOrientation = "landscape"
                        activity.viewModel.deviceOrientation.value = activity.deviceOrientation
                    }
                }
            }
        }
    }
}
