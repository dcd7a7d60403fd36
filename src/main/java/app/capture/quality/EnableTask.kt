/*
 * A timer task, run on the Timer's thread, that clears the text-timer and text-found flags and
 * sets startEnabled, so the processor can begin a read again.
 */
package app.capture.quality

import java.util.TimerTask

/**
 * Text recognition gave no result in time: the next detected document starts a new read, with a
 * new orientation.
 */
class EnableTask(private val processor: DocumentCaptureProcessor) : TimerTask() {
    override fun run() {
        processor.textTimerEnabled = false
        processor.textFound = false
        processor.startEnabled = true
    }
}
