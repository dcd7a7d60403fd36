package app.vision.processors

import android.os.SystemClock
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage

/**
 * Base of the ML Kit detectors: builds the detector on create and closes it on release, and times
 * each detection run through detectInImage (in milliseconds).
 */
abstract class VisionProcessor<T> {
    private var created = false
    private var runs = 0

    // The last run: handing the image to the detector, the detection itself, and both
    var preprocessingLatency = 0.0
    var detectionLatency = 0.0
    var totalLatency = 0.0

    // Over every run since the processor was built
    val lastLatency: Double
        get() = totalLatency
    var averageLatency = 0.0
    var maxLatency = 0.0

    abstract fun process(image: InputImage): Task<T>

    open fun create() {
        created = true
    }

    open fun release() {
        created = false
    }

    fun start() = create()

    fun stop() = release()

    fun reset() {
        release()
        create()
    }

    /**
     * Runs the detector on the image, building it first if it is not there.
     */
    fun detectInImage(image: InputImage): Task<T> {
        if (!created) create()
        val startTime = SystemClock.elapsedRealtime()
        val task = process(image)
        val handedOverTime = SystemClock.elapsedRealtime()
        return task.addOnCompleteListener {
            val endTime = SystemClock.elapsedRealtime()
            preprocessingLatency = (handedOverTime - startTime).toDouble()
            detectionLatency = (endTime - handedOverTime).toDouble()
            totalLatency = (endTime - startTime).toDouble()
            runs++
            averageLatency += (totalLatency - averageLatency) / runs
            maxLatency = maxOf(maxLatency, totalLatency)
        }
    }
}
