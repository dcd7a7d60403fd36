/*
 * Timer task that counts a failed selfie action attempt while a timer is marked scheduled. When
 * attempts reach the limit, it restarts from the first action and counts a retry. It then clears
 * the scheduled flag.
 */
package app.ui.selfie

import com.jaltezo.sdk.journey.steps.selfie.SelfieSmartProcessor
import java.util.TimerTask

internal class SelfieTimeoutTask(private val processor: SelfieSmartProcessor) : TimerTask() {
    override fun run() {
        if (processor.actionTimerScheduled) {
            processor.attemptCount += 1
            processor.blinkStage = 0

            if (processor.attemptCount >= processor.actionsDefinition!!.maxFailedActions) {
                processor.actionIndex = 0
                processor.attemptCount = 0
                processor.currentAction =
                    processor.actionsDefinition!!.selfieActions[processor.actionIndex]
                processor.retryCount += 1
                // Because the check is strictly greater, if 2 retries are allowed, the flag is set
                // on the third reset.
                if (processor.retryCount > processor.actionsDefinition!!.retryCount) {
                    processor.retriesExceeded = true
                }
            }
            processor.actionTimerScheduled = false
        }
    }
}
