/*
 * A timer task, run on the Timer's thread, that clears the processor's startTimeArmed flag and
 * sets locked.
 */
package app.capture.quality

import java.util.TimerTask

/**
 * Text still cannot be read with the fewest lines asked: the screen switches to manual capture.
 */
class FlagResetTask(private val processor: DocumentCaptureProcessor) : TimerTask() {
    override fun run() {
        processor.startTimeArmed = false
        processor.locked = true
    }
}
