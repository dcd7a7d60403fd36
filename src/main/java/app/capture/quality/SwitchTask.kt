/*
 * A timer task that clears trackTimerEnabled, so a new track timer can be scheduled, and sets
 * copyFlag for the processor's next frame.
 */
package app.capture.quality

import java.util.TimerTask

/**
 * Fires when a tracked object has not passed the checks for a while: the next frame goes to the
 * detector as a blank image, which makes it drop its tracks and start over.
 */
class SwitchTask(private val processor: DocumentCaptureProcessor) : TimerTask() {
    override fun run() {
        processor.trackTimerEnabled = false
        processor.copyFlag = true
    }
}
