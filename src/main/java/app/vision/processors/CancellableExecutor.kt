/*
 * Wraps another executor and checks a cancelled flag twice: when a command is submitted and again
 * when the delegate runs it, so already queued work is skipped as well.
 */
package app.vision.processors

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

internal class CancellableExecutor(
    private val delegate: Executor
) : Executor {
    private val cancelled: AtomicBoolean = AtomicBoolean()

    override fun execute(command: Runnable) {
        if (cancelled.get()) {
            return
        }
        delegate.execute { runIfActive(this, command) }
    }

    companion object {
        private fun runIfActive(
            executor: CancellableExecutor,
            command: Runnable
        ) {
            if (executor.cancelled.get()) return
            command.run()
        }
    }
}
