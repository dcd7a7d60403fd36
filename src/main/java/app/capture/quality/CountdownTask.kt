/*
 * A timer task, run on the Timer's thread, that lowers the processor's minimum text-line count by
 * one and clears the flag that marks this countdown as scheduled.
 */
package app.capture.quality

import java.util.TimerTask

/**
 * After a failed text read, asks for one text line fewer in the next reads.
 */
class CountdownTask(private val processor: DocumentCaptureProcessor) : TimerTask() {
    override fun run() {
        processor.textLinesTimerArmed = false
        processor.minTextLines--
    }
}
