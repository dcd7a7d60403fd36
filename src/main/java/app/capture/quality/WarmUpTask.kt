/*
 * A one-shot timer task that sets autoManualPre on the processor; nothing here clears it again.
 */
package app.capture.quality

import java.util.TimerTask

/**
 * Ends the detector's warm-up: from now on, object detection slower than 100 ms switches the
 * screen to manual capture.
 */
class WarmUpTask(private val processor: DocumentCaptureProcessor) : TimerTask() {
    override fun run() {
        processor.autoManualPre = true
    }
}
