/*
 * Runs a frame-by-frame document capture flow on ML Kit detectors and reports each state through
 * emitResult to a ProcessorListener. processPendingFrame takes the waiting frame and starts object
 * detection. onObjectsDetected picks the largest centred candidate and requires the same tracking
 * id, enough box overlap, enough size and a frame inside the borders before moving from
 * OBJECT_NOT_FOUND to quality assessment or text verification and then to AUTO_CAPTURE. Quality
 * labels and recognized text come back asynchronously and update shared flags and counters
 * (goodToCapture, lastQuality, textLinesFound, bestFrame) that later detection callbacks read.
 * Several java.util.Timer objects, each guarded by its own boolean, limit how long each phase may
 * run.
 */
package app.capture.quality

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.os.SystemClock
import androidx.core.graphics.toRect
import app.adapter.listener.bitmapToYuv
import app.adapter.listener.cropToBoundingBox
import app.adapter.listener.rotateBitmap
import app.vision.processors.LabelProcessor
import app.vision.processors.ObjectProcessor
import app.vision.processors.TextProcessor
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.ImageLabel
import com.google.mlkit.vision.objects.DetectedObject
import com.google.mlkit.vision.text.Text
import com.jaltezo.common.log.Log
import com.jaltezo.sdk.data.models.CameraFrame
import com.jaltezo.sdk.data.models.SmartProcessorLatency
import com.jaltezo.sdk.data.models.Step
import com.jaltezo.sdk.journey.common.camera.JalteZoSDKTransformToScreen
import com.jaltezo.sdk.journey.steps.document.DocumentProcessorResponse
import com.jaltezo.sdk.journey.steps.document.DocumentQuality
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask
import kotlin.comparisons.compareValues
import kotlin.math.roundToInt

/**
 * Runs object detection, text recognition and quality assessment on camera frames
 * and reports the capture state of a document.
 * */
class DocumentCaptureProcessor(
    val processorListener: ProcessorListener,
) {

    /**
     * Guards textRecognitionTimeoutTimer. It is true only between runTextRecognition scheduling
     * the 2500 ms task and disableTextReset cancelling it, so the lateinit timer is never
     * cancelled before it has been assigned.
     */
    var textTimerEnabled = false
    lateinit var textRecognitionTimeoutTimer: Timer

    /**
     * Guard for the quality period timer. startQualityTimer returns early while this is true, so
     * only one period is scheduled at a time.
     */
    var qualityPeriodArmed = false
    lateinit var qualityAssessmentPeriodTimer: Timer

    /**
     * Armed by onTextRecognized when a recognition finds too few lines and minTextLines is above
     * 3; stopDecayTimer clears it before cancelling.
     */
    var textLinesTimerArmed = false
    lateinit var textLinesDecayTimer: Timer

    /**
     * An elapsedRealtime stamp that detectObjects refreshes on every frame until text recognition
     * starts. onTextRecognized divides 500 ms by the time since this stamp to get textRequired.
     */
    var startProcessingTime = 0L

    /**
     * Maps detector boxes to screen coordinates and back. processPendingFrame starts no detection
     * while it is null, and the later calls dereference it with !!.
     */
    var screenTransform: JalteZoSDKTransformToScreen? = null

    /**
     * Optional thresholds and period length. Each null value falls back to the matching companion
     * constant.
     */
    var qualityConfig: Step.SmartCaptureQualityConfig? = null

    /**
     * When true, classifyQuality skips the NonID check and rates only the top bad label.
     */
    var strictThresholds: Boolean = false

    /**
     * An NV21 buffer built once, from a blank bitmap of the first frame's size, and reused by
     * every later detectFrameBytes call.
     */
    var nv21Data: ByteArray? = null

    /**
     * latestFrame is the newest frame waiting to be processed. lastFrame is the copy taken from it
     * for the detection in progress.
     */
    var latestFrame: CameraFrame? = null
    var lastFrame: CameraFrame? = null

    /**
     * Consecutive matching detections, capped at 10. Reaching 10 moves a frame that passes all
     * checks from OBJECT_NOT_FOUND on to quality or text checks.
     */
    var objectCount = 0
    /**
     * Raw detector box of the object last passed to trackObject. It is compared by overlap with
     * the next detection that has the same tracking id.
     */
    var trackingRect: Rect? = null

    var objectDetected = false

    /**
     * Set after enough good quality frames, after a passing quality period, or after text is
     * confirmed on the second side. Once it is true, a matching frame that passes all checks emits
     * AUTO_CAPTURE.
     */
    var goodToCapture = false

    /**
     * The frame kept from the latest GOOD quality rating or confirmed text. AUTO_CAPTURE sends it
     * in place of the current frame when it is not null.
     */
    var bestFrame: CameraFrame? = null

    /**
     * When true, detectObjects locks the flow into manual capture once the object detector's last
     * latency exceeds 100 ms.
     */
    var autoManualPre: Boolean = false

    /**
     * textLinesFound becomes true after textRequired successful recognitions. It makes the next
     * recognition turn 180 degrees and lets that result set goodToCapture. recognizedText holds
     * the results that emitResult searches for keywords.
     */
    var textLinesFound: Boolean = false
    val recognizedText = ArrayList<Text>()

    /**
     * Number of successful text detections needed before textLinesFound is set. It is recomputed
     * from processing time and kept in the range 1 to 10.
     */
    var textRequired = 1

    /**
     * textSuccessCount counts recognitions that had enough long lines; any recognition with too
     * few lines sets it back to 0. onTextRecognized only acts while textDetected is false.
     * detectObjects clears it when it starts recognition, and reset sets it to true.
     */
    var textSuccessCount = 0
    var textDetected = false

    /**
     * When true, the next pending frame goes through detectFrameBytes instead of detectObjects.
     * The flag is cleared there and by disableCopyFlag.
     */
    var copyFlag = false

    /**
     * Once locked is true, the next detectObjects call emits MANUAL_CAPTURE and stops. It is set
     * by high latency or by the fourth failed quality period, and neither reset nor stop clears
     * it. flagIncr is used when runTextRecognition picks a rotation.
     */
    var locked = false
    var flagIncr = 0

    /**
     * True from the start of text recognition until its result arrives. While it is true,
     * detectObjects keeps its start time and onObjectsDetected emits TEXT_VERIFICATION without
     * starting another recognition.
     */
    var textFound = false

    /**
     * Allows runTextRecognition to change objectSide. It is turned off while successes accumulate,
     * so the same rotation is tried again.
     */
    var startEnabled = true

    /**
     * Rotation in degrees. It starts at 90 and moves in steps of 90 or 180 modulo 360, so it is
     * always 0, 90, 180 or 270. It is used for recognition input, for the quality crop and as the
     * default reported rotation.
     */
    var objectSide = 90

    /**
     * Lines of at least 4 characters needed in one recognition. When it is 3 or less,
     * onTextRecognized arms the manual capture timer instead of the decay timer.
     */
    var minTextLines = 5

    /**
     * qualityAssessing is true while a quality model request is outstanding, and its success or
     * failure callback clears it. lastQuality is the latest rating, sent with QUALITY_ASSESSMENT
     * and AUTO_CAPTURE.
     */
    var qualityAssessing = false
    var lastQuality = DocumentQuality.NONE

    /**
     * total counts frames rated in the current quality period and qualityCount the GOOD ones. The
     * period task compares them and zeroes both when a period fails. qualityRetryCount counts
     * failed periods, and the fourth failure locks the flow to manual capture.
     */
    var total = 0
    var qualityCount = 0
    var qualityRetryCount = 0

    /**
     * Target area in screen coordinates. Its centre replaces the display centre when choosing a
     * candidate, and the quality crop requires it to be non-null.
     */
    var crop: RectF? = null

    /**
     * Guard for trackerResetTimer. trackObject arms it and disableCopyFlag clears it.
     */
    var trackTimerEnabled = false
    lateinit var trackerResetTimer: Timer

    /**
     * stop cancels this timer only when warmingUp is true, so the lateinit value is only touched
     * in that case.
     */
    lateinit var processorWarmingUpTimer: Timer

    var warmingUp = false
    /**
     * Guards manualCaptureTimer, which onTextRecognized schedules and disableStartTime cancels.
     */
    var startTimeArmed = false
    lateinit var manualCaptureTimer: Timer

    // reset whole processing to reset flags on object sides flips and loss
    fun reset() {
        // trackObject calls this for every frame that fails a check, so progress toward capture
        // only builds up over consecutive matching frames. It leaves locked, stopFlag, bestFrame,
        // startEnabled and the tracked id and box as they are.
        goodToCapture = false
        // With textDetected set to true, onTextRecognized ignores results that arrive for the
        // previous object until the next recognition is started.
        textDetected = true
        objectDetected = false
        textFound = false
        textLinesFound = false
        qualityAssessing = false
        lastQuality = DocumentQuality.NONE
        total = 0
        qualityCount = 0
        qualityRetryCount = 0
        minTextLines = 5
        // The helpers check their guard flags first, so calling them when no timer is armed does
        // nothing.
        stopDecayTimer()
        disableTextReset()
        cancelQualityTimer()
        objectSide = 90
        disableStartTime()
        objectCount = 0
        flagIncr = 0
        textRequired = 1
        textSuccessCount = 0
        recognizedText.clear()
    }

    // Processors
    val objectProcessor = ObjectProcessor()
    val textProcessor = TextProcessor()
    /**
     * classifyQuality reads this model's labels by index: 0 is good, 1 to 4 are the bad categories
     * that strictQuality checks, and 5 is NonID.
     */
    val qualityProcessor = LabelProcessor("ml_models/document_quality_model_v3.0.tflite", 8)

    // Helpers
    var qualityCheckEnabled: Boolean? = false
    /**
     * Tracking id of the followed object. It starts at -1 and is set by trackObject, and a
     * candidate must carry the same id before it can advance.
     */
    var objectId: Int? = -1

    // Device dimensions
    val displayWidth = Resources.getSystem().displayMetrics.widthPixels
    val displayHeight = Resources.getSystem().displayMetrics.heightPixels

    /**
     * Starts as true. While it is true, processPendingFrame starts no detection and emitResult
     * drops every result.
     */
    var stopFlag = true

    /**
     * Runs text recognition on a rotated copy of the frame
     * */
    fun runTextRecognition(image: InputImage, frame: CameraFrame) {
        // The 2500 ms EnableTask is scheduled once per recognition. onTextRecognized cancels it
        // through disableTextReset when a result comes back.
        if (!textTimerEnabled) {
            textRecognitionTimeoutTimer = Timer()
            textRecognitionTimeoutTimer.schedule(EnableTask(this), 2500)
            textTimerEnabled = true
        }
        // The copy, not the caller's frame, is recognized and passed to onTextRecognized, which
        // may keep a copy of it as bestFrame.
        val copy = frame.deepCopy()
        // Once text lines have been found, the rotation turns 180 degrees to try the opposite
        // side; otherwise it steps by 90. flagIncr is 0 at the check and goes back to 0 after its
        // increment, so without text objectSide goes 90, 180, 270, 0 on successive attempts.
        if (startEnabled) {
            if (textLinesFound) {
                objectSide = (objectSide + 180) % 360
            } else if (!textLinesFound) {
                if (flagIncr >= 0) {
                    objectSide = (objectSide + 90) % 360
                }
            }
            flagIncr++
            if (flagIncr >= 0) {
                flagIncr = 0
            }
        }
        // The image is rotated by the current objectSide. Success goes to onTextRecognized with
        // the copy, and failure goes through onDetectorError to reportFailure.
        textProcessor.detectInImage(copy.getInputImage(objectSide))
            .addOnSuccessListener { onTextRecognized(copy, it) }
            .addOnFailureListener { onDetectorError(it) }
    }

    /**
     * Synchronized so two callers cannot both take the same latestFrame. Every detection callback
     * ends by calling this, so detections run one after another, each on whatever frame is waiting
     * at that moment.
     */
    @Synchronized
    fun processPendingFrame() {
        lastFrame = latestFrame?.deepCopy()
        latestFrame = null
        lastFrame?.let { if (!stopFlag && screenTransform != null) {
            // The flag is consumed here, so the byte path runs for only one frame each time
            // copyFlag is set.
            if (copyFlag) {
                copyFlag = false
                detectFrameBytes(it)
            } else {
                detectObjects(it.getInputImage(), it)
            }
        } }
    }

    /**
     * stopFlag is raised first so that callbacks still in flight emit nothing. The timers are
     * cancelled both in reset and again here; their guard flags make the second call do nothing.
     * The three processors are stopped before the remaining timers are cleared.
     */
    fun stop() {
        stopFlag = true
        autoManualPre = false
        lastFrame = null
        bestFrame = null
        reset()
        objectProcessor.stop()
        textProcessor.stop()
        qualityProcessor.stop()
        disableCopyFlag()
        disableStartTime()
        cancelQualityTimer()
        stopDecayTimer()
        disableTextReset()
        if(warmingUp) {
            warmingUp = false
            processorWarmingUpTimer.cancel()
            processorWarmingUpTimer.purge()
        }
    }

    /**
     * Each processor's latencies are packed as "last,average,max" strings.
     */
    fun emitResult(
        response: DocumentProcessorResponse,
        frame: CameraFrame,
        rect: Rect?,
        documentQuality: DocumentQuality = DocumentQuality.NONE
    ) {
        if (stopFlag) return
        val latencies = SmartProcessorLatency(
            "" + objectProcessor.lastLatency + "," + objectProcessor.averageLatency + "," + objectProcessor.maxLatency,
            "" + textProcessor.lastLatency + "," + textProcessor.averageLatency + "," + textProcessor.maxLatency,
            "" + qualityProcessor.lastLatency + "," + qualityProcessor.averageLatency + "," + qualityProcessor.maxLatency
        )
        // For MANUAL_CAPTURE, or AUTO_CAPTURE without text lines, the rotation comes from the box
        // shape: wider than tall gives 90, otherwise 180, and a null box also gives 180. For
        // example, a 400x250 box gives 90.
        var producedRotation = objectSide
        if (response == DocumentProcessorResponse.MANUAL_CAPTURE || (response == DocumentProcessorResponse.AUTO_CAPTURE && !textLinesFound)
        ) {
            // rotation taken from the shape of the bounding box
            producedRotation = if (rect != null && rect.width() > rect.height()) {
                90
            } else {
                180
            }
        } else if (response == DocumentProcessorResponse.AUTO_CAPTURE) {
            // test and return from text
            if (recognizedText.size >= 2) {
                var count = 0
                for (result in recognizedText) {
                    if (dataKeywords.any { result.text.contains(it, true) }) {
                        if (count != 0) {
                            producedRotation = (objectSide + 180) % 360
                        }
                        processorListener.onResult(
                            response,
                            frame,
                            rect,
                            producedRotation,
                            documentQuality,
                            latencies
                        )
                        return
                    }
                    count++
                }
            }
        }
        processorListener.onResult(
            response,
            frame,
            rect,
            producedRotation,
            documentQuality,
            latencies
        )
    }

    /**
     * Listener used for providing detection results of the document processor.
     */
    interface ProcessorListener {
        /**
         * Called from emitResult, only while stopFlag is false, with the rotation that emitResult
         * derived.
         */
        fun onResult(
            response: DocumentProcessorResponse,
            frame: CameraFrame,
            boundingBox: Rect?,
            rotationAngle: Int,
            documentQuality: DocumentQuality,
            latencies: SmartProcessorLatency
        )

        /**
         * warmingUp is true when the failure message contains "Waiting for".
         */
        fun onError(
            ex: Exception,
            warmingUp: Boolean
        )
        /**
         * Receives the 512x512 crop that assessFrameQuality sends to the quality model.
         */
        fun onBitmapReady(bitmap: Bitmap)
    }

    fun detectObjects(image: InputImage, frame: CameraFrame) {
        // While text recognition is pending the stamp is kept, so it marks the frame on which
        // recognition started.
        if (!textFound) {
            startProcessingTime = SystemClock.elapsedRealtime()
        }
        // A lock set on an earlier frame ends the flow here, before any detection, with a
        // MANUAL_CAPTURE that has no box.
        if (locked) {
            emitResult(DocumentProcessorResponse.MANUAL_CAPTURE, frame, null)
            stop()
            return
        }
        // The latency check comes after the lock check, so a lock set here takes effect on the
        // next frame.
        if (autoManualPre && objectProcessor.lastLatency > 100.0) {
            locked = true
        }
        objectProcessor.detectInImage(image)
            .addOnSuccessListener { onObjectsDetected(frame, image, it) }
            .addOnFailureListener { onProcessorError(it) }
    }

    /**
     * A candidate is kept if its screen-space centre lies within ±10% of the display width and
     * ±15% of its height from the target, and it covers at most 90% of the display. The largest
     * such candidate wins. On a 1080x2340 display with no crop, the centre x must be in 432..648
     * and the centre y in 819..1521.
     */
    fun onObjectsDetected(frame: CameraFrame, inputImage: InputImage, objects: List<DetectedObject>) {
        var examinedObject: DetectedObject? = null
        if (objects.isNotEmpty()) {
            var maxSize = 0.0f
            val xWindow = (displayWidth * TARGET_OBJECT_X_MARGIN)
            val yWindow = (displayHeight * TARGET_OBJECT_Y_MARGIN)
            val targetLeft = (crop?.centerX() ?: (displayWidth * TARGET_OBJECT_X))
            val targetTop = (crop?.centerY() ?: (displayHeight * TARGET_OBJECT_Y))
            val areaDenom = (displayWidth * displayHeight)
            for (candidate in objects) {
                val boundTranslatedRect =
                    screenTransform!!.translateAndTrimRect(candidate.boundingBox)
                // Evaluate corresponding area
                val candidateSize = (boundTranslatedRect.height() * boundTranslatedRect.width()).toFloat()
                val objectAreaPercentage = candidateSize / areaDenom
                if (boundTranslatedRect.exactCenterX() <= (targetLeft + xWindow)
                    && boundTranslatedRect.exactCenterX() >= (targetLeft - xWindow)
                    && boundTranslatedRect.exactCenterY() <= (targetTop + yWindow)
                    && boundTranslatedRect.exactCenterY() >= (targetTop - yWindow)
                    && objectAreaPercentage <= OBJECT_SIZE_RATIO
                    && candidateSize > maxSize
                ) {
                    maxSize = candidateSize
                    examinedObject = candidate
                }
            }
        }
        // The candidate must keep the tracked id. On the first frame objectId is -1, so the
        // candidate only goes to trackObject, which stores its id and box for the next frame.
        if (examinedObject != null && examinedObject.trackingId == objectId) {
            val trackedBox = this.trackingRect
            val detectedBox = examinedObject.boundingBox
            if (trackedBox != null && detectedBox != null) {
                // Edges are ordered before computing intersection over union of the raw detector
                // boxes. For example, boxes 0..100 and 50..150 wide, both 0..100 tall, share 5000
                // of a 15000 union, a ratio of 0.33, which is below 0.5 and gives
                // OBJECT_NOT_FOUND.
                val leftA = minOf(trackedBox.left, trackedBox.right)
                val rightA = maxOf(trackedBox.left, trackedBox.right)
                val leftB = minOf(detectedBox.left, detectedBox.right)
                val rightB = maxOf(detectedBox.left, detectedBox.right)
                val topA = minOf(trackedBox.top, trackedBox.bottom)
                val bottomA = maxOf(trackedBox.top, trackedBox.bottom)
                val topB = minOf(detectedBox.top, detectedBox.bottom)
                val bottomB = maxOf(detectedBox.top, detectedBox.bottom)
                val l1 = maxOf(leftA, leftB)
                val r1 = minOf(rightA, rightB)
                val t1 = maxOf(topA, topB)
                val b1 = minOf(bottomA, bottomB)
                // Disjoint boxes give null and take the OBJECT_NOT_FOUND path. Touching edges give
                // an area of 0, which then fails the ratio test.
                val commonArea: Int? = if (r1 >= l1 && b1 >= t1)
                    (r1 - l1) * (b1 - t1) else null
                if (commonArea != null) {
                    val overlapRatio = commonArea.toFloat() / (
                            (rightA - leftA) *
                                    (bottomA - topA) +
                                    (rightB - leftB) *
                                    (bottomB - topB) - commonArea)
                    if (overlapRatio >= DOCUMENT_OVERLAP_THRESHOLD) {
                        val rawRect = examinedObject.boundingBox
                        // Ensures rect matches common transformation in use
                        val trackedRect = screenTransform!!.translateAndTrimRect(rawRect)
                        // Landscape boxes are measured against the display width and portrait
                        // boxes against 0.635 of the display height. On a 1080x2340 display, a box
                        // 500 wide and 300 tall gives 0.46, which is below 0.5, so FAR is
                        // reported.
                        val cameraHeight = (MAX_ASPECT_CAMERA_RATIO * displayHeight).toInt()
                        val widthRatio = if (trackedRect.width() >= trackedRect.height()) {
                            trackedRect.width().toFloat() / displayWidth
                        } else {
                            trackedRect.height().toFloat() / cameraHeight
                        }
                        val responseObject: DocumentProcessorResponse? = if (widthRatio < TEXT_LBSO_TRACKING_RATIO) {
                            DocumentProcessorResponse.FAR
                        } else {
                            // Evaluate emitting responses based on borders
                            val yWindow = (TRACK_OUT_BORDERS_SENSITIVITY * displayHeight)
                            val xWindow = (TRACK_OUT_BORDERS_SENSITIVITY * displayWidth)

                            var outOfBorderCount = 0
                            if (trackedRect.top <= yWindow) {
                                outOfBorderCount++
                            }
                            if (trackedRect.bottom >= displayHeight - yWindow) {
                                outOfBorderCount++
                            }
                            if (trackedRect.left <= xWindow) {
                                outOfBorderCount++
                            }
                            if (trackedRect.right >= displayWidth - xWindow) {
                                outOfBorderCount++
                            }
                            if (outOfBorderCount > 1) {
                                DocumentProcessorResponse.OUT_OF_BORDER
                            } else {
                                null
                            }
                        }
                        if (responseObject == null) {
                            // object found and checking for quality
                            disableCopyFlag()
                            objectCount = if (objectCount < 10) objectCount + 1 else objectCount
                            if (!locked) {
                                // Checks continue unless goodToCapture is set, or objectDetected
                                // is set and the count has reached 10. In either of those cases
                                // AUTO_CAPTURE is emitted.
                                if (!goodToCapture && (!objectDetected || objectCount < 10)) {
                                    // object found
                                    if (!qualityAssessing) {
                                        if (!textFound) {
                                            // The count is raised before this test, so the first
                                            // nine consecutive matching frames report
                                            // OBJECT_NOT_FOUND and the tenth starts the next
                                            // phase.
                                            if (objectCount < 10) {
                                                emitResult(
                                                    DocumentProcessorResponse.OBJECT_NOT_FOUND,
                                                    frame,
                                                    null
                                                )
                                            } else if (qualityCheckEnabled == true) {
                                                // start quality assessment
                                                qualityAssessing = true
                                                assessFrameQuality(frame)
                                                emitResult(
                                                    DocumentProcessorResponse.QUALITY_ASSESSMENT,
                                                    frame,
                                                    null,
                                                    lastQuality
                                                )
                                            } else {
                                                // textFound and textDetected are set before
                                                // starting, so onTextRecognized handles this result
                                                // and the following frames report TEXT_VERIFICATION.
                                                textFound = true
                                                textDetected = false
                                                runTextRecognition(inputImage, frame)
                                                emitResult(
                                                    DocumentProcessorResponse.TEXT_VERIFICATION,
                                                    frame,
                                                    null
                                                )
                                            }
                                        } else {
                                            emitResult(
                                                DocumentProcessorResponse.TEXT_VERIFICATION,
                                                frame,
                                                null
                                            )
                                        }
                                    } else {
                                        emitResult(
                                            DocumentProcessorResponse.QUALITY_ASSESSMENT,
                                            frame,
                                            null,
                                            lastQuality
                                        )
                                    }
                                } else {
                                    // enough validations for automatic capture
                                    emitResult(
                                        DocumentProcessorResponse.AUTO_CAPTURE,
                                        bestFrame ?: frame,
                                        examinedObject.boundingBox,
                                        lastQuality
                                    )
                                }
                            } else {
                                // The lock was set during this frame's detection, by latency or by
                                // the quality period timer, so capture falls back to manual with
                                // the detected box.
                                emitResult(
                                    DocumentProcessorResponse.MANUAL_CAPTURE,
                                    frame,
                                    examinedObject.boundingBox
                                )
                            }
                        } else {
                            // Display out of border|out of panel ratio
                            trackObject(examinedObject)
                            emitResult(responseObject, frame, null)
                        }
                    } else {
                        // Low overlap resets progress and makes this candidate the new reference
                        // box.
                        trackObject(examinedObject)
                        emitResult(DocumentProcessorResponse.OBJECT_NOT_FOUND, frame, null)
                    }
                } else {
                    trackObject(examinedObject)
                    emitResult(DocumentProcessorResponse.OBJECT_NOT_FOUND, frame, null)
                }
            } else {
                // With a null candidate, trackObject resets progress but keeps the previous id and
                // box.
                trackObject(examinedObject)
                emitResult(DocumentProcessorResponse.OBJECT_NOT_FOUND, frame, null)
            }
        } else {
            trackObject(examinedObject)
            emitResult(DocumentProcessorResponse.OBJECT_NOT_FOUND, frame, null)
        }
        // Takes the next waiting frame once this one has been handled.
        processPendingFrame()
    }

    /**
     * Counts the frames rated by the quality model and keeps the latest good one.
     * */
    fun onQualityLabels(frame: CameraFrame, labels: List<ImageLabel>) {
        // Four GOOD ratings are enough: goodToCapture is set and the period timer is cancelled
        // before it can judge the ratio.
        total++
        val result = classifyQuality(labels)
        lastQuality = result.documentQuality
        if (result.documentQuality == DocumentQuality.GOOD) {
            qualityCount++
            if (qualityCount >= 4) {
                // enough good frames, the quality period ends here
                goodToCapture = true
                cancelQualityTimer()
            }
            // Each GOOD frame replaces the one kept before, so AUTO_CAPTURE sends the most recent
            // good frame.
            bestFrame = frame.deepCopy()
        }
        // Clearing the flag lets the next ready frame start another assessment.
        qualityAssessing = false
    }

    fun onTextRecognized(originalResolutionFrame: CameraFrame, result: Text?) {
        // Any returned result cancels the 2500 ms timeout.
        disableTextReset()
        if (!textDetected) {
            // This result is for the opposite side, because runTextRecognition turned 180 degrees.
            // The turn here restores the first side. recognizedText then holds the first side and
            // then the flipped side, which is the order emitResult relies on.
            if (textLinesFound) {
                result?.let { recognizedText.add(it) }
                objectSide = (objectSide + 180) % 360
                goodToCapture = true
            } else {
                if (result != null && result.text.isNotBlank()) {
                    result.let {
                        var textCount = 0
                        for (block in it.textBlocks) {
                            for (textline in block.lines) {
                                // Only lines of 4 or more characters count. The loop stops as soon
                                // as minTextLines of them are seen.
                                if (textline.text.length >= 4) {
                                    textCount++
                                    if (textCount >= minTextLines) {
                                        stopDecayTimer()
                                        textSuccessCount++
                                        startEnabled = false
                                        // Fast recognition needs more repeats. An elapsed time of
                                        // 120 ms gives round(4.17) = 4, 1000 ms gives 1, and 40 ms
                                        // gives 13, which is clamped to 10. An elapsed time of 0
                                        // gives infinity, which roundToInt turns into the maximum
                                        // Int and the clamp brings down to 10.
                                        textRequired =
                                            (500.0 / (SystemClock.elapsedRealtime() - startProcessingTime)).roundToInt()
                                                .coerceAtLeast(1).coerceAtMost(10)
                                        // Until the required count is reached, startEnabled stays
                                        // false, so the next recognitions reuse the same rotation.
                                        if (textSuccessCount >= textRequired) {
                                            disableStartTime()
                                            recognizedText.add(it)
                                            textLinesFound = true
                                            startEnabled = true
                                            bestFrame = originalResolutionFrame.deepCopy()
                                        }
                                        // Clearing textFound lets the next ready frame start
                                        // another recognition.
                                        textFound = false
                                        return
                                    }
                                }
                            }
                        }
                    }
                }
                // Too few lines break the success streak and allow rotation again.
                textSuccessCount = 0
                startEnabled = true
                if (minTextLines <= 3) {
                    if (!startTimeArmed) {
                        manualCaptureTimer = Timer()
                        manualCaptureTimer.schedule(
                            FlagResetTask(this), SCAN_FIRST_MANUAL_TIMEOUT_MS
                        )
                        startTimeArmed = true
                    }
                } else {
                    if (!textLinesTimerArmed) {
                        textLinesDecayTimer = Timer()
                        textLinesDecayTimer.schedule(
                            CountdownTask(this), TEXTLINES_COUNT_DECAY_INTERVAL
                        )
                        textLinesTimerArmed = true
                    }
                }
            }
        }
        textFound = false
    }

    /**
     * Every call resets progress. A null object keeps the previous id and box. The tracker reset
     * timer is armed only once until disableCopyFlag cancels it.
     */
    fun trackObject(newObject: DetectedObject?) {
        reset()
        newObject?.let {
            objectId = it.trackingId
            trackingRect = it.boundingBox
        }
        if (!trackTimerEnabled) {
            trackerResetTimer = Timer()
            trackerResetTimer.schedule(SwitchTask(this), TRACK_RESET_INTERVAL_MS)
            trackTimerEnabled = true
        }
    }

    /**
     * Requires screenTransform, crop and frame.bitmap to be non-null. The crop rectangle is mapped
     * back to frame coordinates, and the bitmap is rotated by objectSide, cropped, then scaled to
     * 512x512 without keeping its aspect ratio before rating.
     */
    fun assessFrameQuality(frame: CameraFrame) {
        startQualityTimer()
        val cropRect = screenTransform!!.applyReversedTranslation(crop!!.toRect())
        val rotated = frame.bitmap!!.rotateBitmap(objectSide.toFloat())
        val croppedBitmap = rotated.cropToBoundingBox(
            cropRect, 0.0f, 0.0f
        )
        val resized = Bitmap.createScaledBitmap(croppedBitmap, 512, 512, true)
        processorListener.onBitmapReady(resized)
        val qualityInput = InputImage.fromBitmap(resized, 0)
        qualityProcessor.detectInImage(qualityInput)
            .addOnSuccessListener { onQualityLabels(frame, it) }
            .addOnFailureListener { onQualityError(it) }
    }

    fun reportFailure(e: Exception) {
        Log.log("Processor Failed! " + e.message)
        // A message containing "Waiting for" is reported with warmingUp set to true; any other
        // failure, including a null message, is reported with false.
        if (e.message != null && e.message?.isEmpty() != true && e.message?.contains("Waiting for") == true) {
            processorListener.onError(e, true)
            return
        }
        processorListener.onError(e, false)
    }

    fun cancelQualityTimer() {
        // The guard keeps the lateinit timer from being read before startQualityTimer has created
        // it.
        if (qualityPeriodArmed) {
            qualityAssessmentPeriodTimer.cancel()
            qualityAssessmentPeriodTimer.purge()
            qualityPeriodArmed = false
        }
    }

    fun detectFrameBytes(frame: CameraFrame) {
        // Built once from a blank ARGB bitmap of the first frame's size. Each call then copies the
        // buffer, so every request gets its own array.
        if (nv21Data == null) {
            val bitmap =
                Bitmap.createBitmap(
                    frame.width,
                    frame.height,
                    Bitmap.Config.ARGB_8888
                )
            nv21Data = bitmap.bitmapToYuv()
        }
        nv21Data!!.let {
            val dataDup = it.copyOf(it.size)
            val byteImage = InputImage.fromByteArray(
                dataDup,
                frame.width,
                frame.height,
                90,
                InputImage.IMAGE_FORMAT_NV21
            )
            // The image is declared with rotation 90. onDetectionDone only pulls the next pending
            // frame.
            objectProcessor.detectInImage(byteImage)
                .addOnSuccessListener {
                    onDetectionDone(it)
                }
                .addOnFailureListener { onByteError(it) }
        }
    }

    fun stopDecayTimer() {
        if (textLinesTimerArmed) {
            textLinesTimerArmed = false
            textLinesDecayTimer.cancel()
            textLinesDecayTimer.purge()
        }
    }

    fun disableTextReset() {
        if (textTimerEnabled) {
            textTimerEnabled = false
            textRecognitionTimeoutTimer.cancel()
            textRecognitionTimeoutTimer.purge()
        }
    }


    fun disableCopyFlag() {
        copyFlag = false
        // Called when a frame passes all checks, so steady tracking keeps the tracker reset timer
        // off.
        if (trackTimerEnabled) {
            trackTimerEnabled = false
            trackerResetTimer.cancel()
            trackerResetTimer.purge()
        }
    }

    /**
     * Checks the share of good frames once per period and falls back to manual capture
     * after four periods without enough good frames.
     * */
    fun startQualityTimer() {
        // One period lasts timeToCapture, or 1500 ms by default. A period passes when the last
        // rating is ACCEPTABLE or GOOD and more than 70% of the rated frames were GOOD: 8 of 10
        // passes, 7 of 10 does not. On a pass the armed flag stays set, so no new period starts
        // until cancelQualityTimer runs.
        if (qualityPeriodArmed) return
        qualityPeriodArmed = true
        qualityAssessmentPeriodTimer = Timer()
        qualityAssessmentPeriodTimer.schedule(object : TimerTask() {
            override fun run() {
                if (lastQuality == DocumentQuality.ACCEPTABLE || lastQuality == DocumentQuality.GOOD) {
                    if (total > 0 && (qualityCount.toFloat() / total) > 0.7f) {
                        // allow capture
                        goodToCapture = true
                        return
                    }
                }
                // A failed period zeroes both counters and adds a retry. The fourth failure locks
                // the flow to manual capture; before that, the flag is cleared and a new timer
                // starts the next period.
                qualityRetryCount++
                qualityCount = 0
                total = 0
                if (qualityRetryCount >= 4) {
                    // Display manual capture button
                    locked = true
                } else {
                    qualityPeriodArmed = false
                    // This period's timer has run its only task; its thread ends before a new one.
                    qualityAssessmentPeriodTimer.cancel()
                    startQualityTimer()
                }
            }
        }, qualityConfig?.timeToCapture ?: QUALITY_COMPUTE_INTERVAL_MS)
    }

    fun disableStartTime() {
        if (startTimeArmed) {
            startTimeArmed = false
            manualCaptureTimer.cancel()
            manualCaptureTimer.purge()
        }
    }

    /**
     * Requires one label with index 0, one with index 5 (first throws otherwise) and at least two
     * with indices 1 to 4. The bad labels are sorted by descending confidence. Unless strict, a
     * NonID confidence at or above its threshold (0.5 by default) gives NONE. For example, NonID
     * 0.2 with blur top at 0.45 gives LOW.
     */
    fun classifyQuality(labels: List<ImageLabel>): DocumentQualityResult {
        val nonIdLabel = labels.first { it.index == 5 }
        val goodLabel = labels.first { it.index == 0 }
        val badLabels = labels.filter { !(it.index < 1 || it.index >= 5) }
        val sortedBadLabels = badLabels.sortedWith(ConfidenceComparator())
        val topBadLabel = sortedBadLabels[0]
        val secondTopBadLabel = sortedBadLabels[1]
        val bestQuality = if (strictThresholds) {
            strictQuality(topBadLabel)
        } else {
            if (nonIdLabel.confidence >= (qualityConfig?.noneIdThreshold ?: GOOD_THRESHOLD)) {
                DocumentQuality.NONE
            } else {
                strictQuality(topBadLabel)
            }
        }
        return DocumentQualityResult(bestQuality, goodLabel, topBadLabel, secondTopBadLabel, nonIdLabel)
    }

    /**
     * Completes one evaluateBitmap request, then stops the quality processor that evaluateBitmap
     * started.
     */
    fun completeQualityCheck(
        onCompleteCallBack: (DocumentQuality?) -> Unit,
        labels: List<ImageLabel>
    ) {
        val result = classifyQuality(labels)
        onCompleteCallBack.invoke(result.documentQuality)
        qualityProcessor.stop()
    }

    /**
     * A failure reports null to the callback and also stops the processor.
     */
    fun onBitmapFailed(onCompleteCallBack: (DocumentQuality?) -> Unit, e: Exception) {
        onCompleteCallBack.invoke(null)
        qualityProcessor.stop()
    }

    /**
     * Uses the same rotate, crop and 512x512 scale as assessFrameQuality, but starts the processor
     * first and leaves the counters, lastQuality and the listener untouched.
     */
    fun evaluateBitmap(
        inputBitmap: Bitmap,
        onCompleteCallBack: (DocumentQuality?) -> Unit
    ) {
        qualityProcessor.start()
        val cropRect = screenTransform!!.applyReversedTranslation(crop!!.toRect())
        val rotated = inputBitmap.rotateBitmap(objectSide.toFloat())
        val croppedBitmap = rotated.cropToBoundingBox(
            cropRect, 0.0f, 0.0f
        )
        val resized = Bitmap.createScaledBitmap(croppedBitmap, 512, 512, true)
        qualityProcessor.detectInImage(InputImage.fromBitmap(resized, 0))
            .addOnSuccessListener { completeQualityCheck(onCompleteCallBack, it) }
            .addOnFailureListener { onBitmapFailed(onCompleteCallBack, it) }
    }

    /**
     * The rating together with the labels it was derived from. documentQuality is the only field
     * that can be reassigned.
     */
    data class DocumentQualityResult(
        var documentQuality: DocumentQuality,
        val goodLabel: ImageLabel,
        val topBadLabel: ImageLabel,
        val secondTopBadLabel: ImageLabel,
        val nonIdLabel: ImageLabel
    )

    /**
     * Only the top bad label is checked, against its own threshold with a strict greater-than.
     * Index 3 defaults to 0.1, 4 to 0.5, 1 to 0.4 and 2 to 0.3. A glare top label at 0.25
     * therefore gives GOOD, and any other case gives GOOD as well.
     */
    private fun strictQuality(label: ImageLabel): DocumentQuality {
        val config = qualityConfig
        return when {
            label.index == 3 && label.confidence > (config?.lightThreshold ?: LBSO_THRESHOLD) -> {
                DocumentQuality.LOW
            }
            label.index == 4 && label.confidence > (config?.overExposureThreshold ?: EXPOSURE_THRESHOLD) -> {
                DocumentQuality.LOW
            }
            label.index == 1 && label.confidence > (config?.blurThreshold ?: BLUR_THRESHOLD) -> {
                DocumentQuality.LOW
            }
            label.index == 2 && label.confidence > (config?.glareThreshold ?: GLARE_THRESHOLD) -> {
                DocumentQuality.LOW
            }
            else -> DocumentQuality.GOOD
        }
    }

    private class ConfidenceComparator : Comparator<ImageLabel> {
        /**
         * compareValues is called with b's confidence first, so higher confidence sorts first. A
         * null on either side compares as equal.
         */
        override fun compare(a: ImageLabel?, b: ImageLabel?): Int {
            // Descending sort
            return b?.let { a?.let { it1 -> compareValues(it.confidence, it1.confidence) } }
                ?: 0
        }
    }

    fun onProcessorError(e: Exception) {
        reportFailure(e)
    }

    fun onDetectorError(e: Exception) {
        reportFailure(e)
    }

    fun onByteError(e: Exception) {
        reportFailure(e)
    }

    fun onQualityError(e: Exception) {
        reportFailure(e)
        // Clearing the flag lets a later frame start a fresh assessment.
        qualityAssessing = false
    }

    fun onDetectionDone(detectedObjects: List<DetectedObject>) {
        // Detections from the byte path are not examined; the next waiting frame is pulled.
        processPendingFrame()
    }

    companion object {
        /**
         * Share of the display height used as the reference height for portrait boxes in the size
         * ratio.
         */
        const val MAX_ASPECT_CAMERA_RATIO = 0.635f
        const val DOCUMENT_OVERLAP_THRESHOLD = 0.5f
        const val TARGET_OBJECT_X = 0.5f
        const val OBJECT_SIZE_RATIO = 0.9f
        /**
         * Default length of a quality period when qualityConfig gives no timeToCapture.
         */
        const val QUALITY_COMPUTE_INTERVAL_MS = 1500L
        private const val TEXTLINES_COUNT_DECAY_INTERVAL = 300L
        private const val TARGET_OBJECT_Y = 0.5f
        private const val TEXT_LBSO_TRACKING_RATIO = 0.5f
        private const val TRACK_OUT_BORDERS_SENSITIVITY = 0.0f
        private const val SCAN_FIRST_MANUAL_TIMEOUT_MS = 3000L
        private const val TARGET_OBJECT_Y_MARGIN = 0.15f
        private const val TARGET_OBJECT_X_MARGIN = 0.1f

        private const val TRACK_RESET_INTERVAL_MS = 1000L

        private const val LBSO_THRESHOLD = 0.1f

        private val qualityKeywords = mutableListOf("Good", "Blur", "Glare", "Low Brightness", "Over Exposure", "NonID")
        private const val BLUR_THRESHOLD = 0.4f
        private val identifierRegex =
            Regex("([A|C|I][A-Z0-9<])([A-Z]{3})([A-Z0-9<]{31})")
        private val mrzTwoRegex = Regex("([A-Z0-9<]{30})")
        private const val GLARE_THRESHOLD = 0.3f
        private const val EXPOSURE_THRESHOLD = 0.5f
        private const val GOOD_THRESHOLD = 0.5f
        private val mrzThreeRegex = Regex("(P[A-Z0-9<])([A-Z]{3})([A-Z0-9<]{39})")
        /**
         * Matched case-insensitively as substrings of recognized text in emitResult; "<<<" matches
         * as well as the words.
         */
        private val dataKeywords = listOf(
            "name", "full", "birth", "father", "mother", "sex", "passport", "date", "nation",
            "licence", "license", "identity", "permit", "issue", "number", "card", "republic", "<<<"
        )
        private val mrzOneRegex =
            Regex("([A-Z0-9<]{9})([0-9])([A-Z]{3})([0-9]{6})([0-9])([M|F|X|<])([0-9]{6})([0-9])([A-Z0-9<]{14})([0-9])([0-9])")
        private val mrzThreeRegexTd2 =
            Regex("([0-9]{6})([0-9])([M|F|X|<])([0-9]{6})([0-9])([A-Z]{3})([A-Z0-9<]{11})([0-9])")
    }
}
