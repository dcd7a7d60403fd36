/*
 * Runs face detection on camera frames and turns each result into a SelfieProcessorResponse for a
 * listener, guiding the user through fitting their face to a target box and then performing
 * configured actions such as blink and smile. A frame is placed in pendingFrame.
 * processPendingFrame copies it and calls detectFaces. The detection callbacks (onFacesDetected,
 * or onDetectionFailed on a warning) then call processPendingFrame again, so frames are handled
 * one after another. Detection callbacks and two java.util.Timer threads share plain mutable flags
 * such as autoCapture, actionsCompleted and actionTimerScheduled. inactive starts true, so nothing
 * is processed or reported until a caller clears it; stop sets it again and releases the detector.
 */
package com.jaltezo.sdk.journey.steps.selfie

import android.graphics.Rect
import android.graphics.RectF
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.jaltezo.common.log.Log
import com.jaltezo.sdk.data.models.CameraFrame
import com.jaltezo.sdk.data.models.SmartProcessorLatency
import com.jaltezo.sdk.data.models.Step
import com.jaltezo.sdk.journey.common.camera.JalteZoSDKTransformToScreen
import app.ui.selfie.SelfieTimeoutTask
import app.vision.processors.FaceProcessor
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class SelfieSmartProcessor(listener: SelfieProcessorListener?) {
    /**
     * Result of checking one face against the current action. FAIL is the default, kept when the
     * needed probabilities are null or the action type is neither Blink nor Smile.
     */
    enum class SelfieRequestStatus {
        WAIT,
        SUCCESS,
        FAIL
    }

    interface SelfieProcessorListener {
        /**
         * isButtonVisible is true only on the frame where an action succeeds. latency carries the
         * detector's timings as one comma-separated string.
         */
        fun onResponse(
            response: SelfieProcessorResponse,
            selfieAction: Step.SelfieActionType?,
            frame: CameraFrame,
            facePosition: Rect?,
            isButtonVisible: Boolean,
            latency: SmartProcessorLatency
        )

        /**
         * isWarning is true when the error message contains "Waiting for"; detection then keeps
         * going. Any other error stops the frame chain.
         */
        fun onError(exception: Exception, isWarning: Boolean)
        fun onFaceFound()
        fun onFaceLost()
    }

    /**
     * Latest frame waiting for detection. Only the newest is kept, and processPendingFrame empties
     * it even when it then skips the frame.
     */
    var pendingFrame: CameraFrame? = null
    var lastFrame: CameraFrame? = null
    var transform: JalteZoSDKTransformToScreen? = null
    var targetRect: RectF? = null
    var waitNotified = false
    var retriesExceeded = false
    var actionsCompleted = false
    var actionInProgress = false
    var autoCapture = false
    var failed = false
    /**
     * Blink progress: 0 means waiting for open eyes, 1 for closed eyes, 2 for open eyes again; 3
     * means success and is reset to 0 at once.
     */
    var blinkStage = 0
    var actionIndex = 0
    var noFaceCount = 0
    var retryCount = 0
    var attemptCount = 0
    /**
     * Starts true. While true, processPendingFrame drops frames and notifyListener sends nothing.
     */
    var inactive = true
    val detector = FaceProcessor()
    var currentAction: Step.SelfieAction? = null
    var actionsDefinition: Step.SelfieActionsDefinition? = null
    var lastFaceBounds: Rect? = null
    val listener = listener
    /**
     * lateinit, so it may only be touched once actionTimerScheduled is true; the flag guards in
     * cancelActionTimer prevent access before the first schedule.
     */
    lateinit var actionTimer: Timer
    lateinit var postActionTimer: Timer
    var actionTimerScheduled = false
    var postActionTimerRunning = false

    fun detectFaces(image: InputImage, frame: CameraFrame) {
        detector.detectInImage(image)
            .addOnSuccessListener { faces: List<Face>? ->
                onFacesDetected(frame, faces)
            }
            .addOnFailureListener { e: Exception ->
                onDetectionFailed(
                    e
                )
            }
    }

    /**
     * Every response goes through here and is dropped while inactive. The latency string is total,
     * detection and preprocessing latency in that order, for example "35,20,8".
     */
    fun notifyListener(
        response: SelfieProcessorResponse,
        action: Step.SelfieActionType?,
        frame: CameraFrame,
        facePosition: Rect?,
        enableButton: Boolean
    ) {
        if (inactive) return
        val latency =
            SmartProcessorLatency(faceFrameLatency = "${detector.totalLatency},${detector.detectionLatency},${detector.preprocessingLatency}")
        listener?.onResponse(response, action, frame, facePosition, enableButton, latency)
    }


    /**
     * Checks the fit of the first face only, then picks one response by priority: autoCapture,
     * then retriesExceeded, then a fit problem, then completed actions, then the current action.
     * The fit check runs only when currentAction is set.
     */
    private fun onFacesDetected(frame: CameraFrame, faces: List<Face>?) {
        if (!faces.isNullOrEmpty()) {
            lastFaceBounds = faces[0].boundingBox

            var response: SelfieProcessorResponse? = null

            if (currentAction != null) {
                val targetRect = targetRect!!
                val contours = faces[0].allContours

                if (contours.isNullOrEmpty() || this.targetRect == null) {
                    response = SelfieProcessorResponse.OBJECT_NOT_FOUND
                } else {

                    // Bounding box of all contour points in image coordinates. It is later mapped
                    // to screen space so it can be compared with targetRect.
                    var maxX = 0f
                    var maxY = 0f
                    var minY: Float = Float.MAX_VALUE
                    var minX: Float = Float.MAX_VALUE

                    for (contour in contours) {
                        val points = contour.points
                        for (point in points) {
                            if (point.x > maxX) maxX = point.x
                            if (point.x < minX) minX = point.x
                            if (point.y > maxY) maxY = point.y
                            if (point.y < minY) minY = point.y
                        }
                    }

                    val tmaxX = transform!!.translateX(maxX )
                    val tminX = transform!!.translateX(minX )
                    // Scales the y bounds by 3% of their coordinate values before mapping. For
                    // example minY 200 becomes 194 and maxY 400 becomes 412, so the box grows
                    // vertically.
                    val tminY = transform!!.translateY(minY * 0.97f )
                    val tmaxY = transform!!.translateY(maxY * 1.03f)

                    val w = tmaxX - tminX
                    val h = tmaxY - tminY


                    // The lower bar once an action is under way gives some slack, so small
                    // movements during an action don't reset progress. The same value is reused as
                    // the IoU bar below.
                    var areaTreshold  = if (actionInProgress) 0.49f else 0.54f

                    val sizeTreshold = 1.25f

                    val detectionArea = abs(w * h)
                    // Ratio of face box area to target area. For a 400×500 target (200000), a
                    // 300×360 box gives 0.54: not TOO_FAR before an action, since only values
                    // below 0.54 fail. A ratio of 1.3 gives TOO_CLOSE.
                    val fittingScore = detectionArea / (targetRect.width() * targetRect.height())
                    if (fittingScore < areaTreshold) {
                        response = SelfieProcessorResponse.TOO_FAR
                    } else if (fittingScore > sizeTreshold) {
                        response = SelfieProcessorResponse.TOO_CLOSE
                    } else {
                        //check for alignment

                        val targetRectInt = Rect()
                        targetRect.roundOut(targetRectInt)

                        val faceRectInt = Rect(tminX.toInt(), tminY.toInt(), tmaxX.toInt(), tmaxY.toInt())
                        // Intersection over union of the integer rectangles; min/max makes it
                        // independent of edge order. For target (0,0,100,100) and face
                        // (20,0,120,100), the intersection is 8000 and the union is 12000, so IoU
                        // is 0.667 and the face is aligned.
                        val intersectionLeft = max( min(targetRectInt.left, targetRectInt.right), min(faceRectInt.left, faceRectInt.right))
                        val intersectionRight = min( max(targetRectInt.left, targetRectInt.right), max(faceRectInt.left, faceRectInt.right))
                        val intersectionTop = max( min(targetRectInt.top, targetRectInt.bottom), min(faceRectInt.top, faceRectInt.bottom))
                        val intersectionBottom = min( max(targetRectInt.top, targetRectInt.bottom), max(faceRectInt.top, faceRectInt.bottom))

                        val iou = if (intersectionLeft <= intersectionRight && intersectionTop <= intersectionBottom) {
                            val intersectionArea = (intersectionRight - intersectionLeft) * (intersectionBottom - intersectionTop)
                            val areaTargetRectInt =
                                (max(targetRectInt.left, targetRectInt.right) - min(targetRectInt.left, targetRectInt.right)) *
                                        (max(targetRectInt.top, targetRectInt.bottom) - min(targetRectInt.top, targetRectInt.bottom))
                            val areaFaceRectInt =
                                (max(faceRectInt.left, faceRectInt.right) - min(faceRectInt.left, faceRectInt.right)) *
                                        (max(faceRectInt.top, faceRectInt.bottom) - min(faceRectInt.top, faceRectInt.bottom))
                            intersectionArea.toFloat() / (areaTargetRectInt + areaFaceRectInt - intersectionArea)
                        } else 0f

                        if (iou >= areaTreshold) {
                            // A null response means the fit is acceptable and lets the action
                            // branches below run.
                            response = null
                        } else {
                            response = SelfieProcessorResponse.NOT_ALIGNED
                        }
                    }
                }
            }

            // onFaceFound fires once per appearance. waitNotified is cleared only when a frame has
            // no faces or on stop.
            if (!waitNotified) {
                listener?.onFaceFound()
                waitNotified = true
            }

            if (autoCapture) {
                response = SelfieProcessorResponse.AUTO_CAPTURE
                notifyListener(response, null, frame, lastFaceBounds, false)
            } else if (retriesExceeded) {
                response = SelfieProcessorResponse.ACTIONS_RETRIES_EXCEEDED
                notifyListener(response, null, frame, lastFaceBounds, false)
            } else if (response != null) {
                // Any fit problem restarts the whole action sequence and cancels both timers
                // before the response is sent.
                reset()
                notifyListener(response, null, frame, lastFaceBounds, false)
            } else if (actionsCompleted) {
                // After all actions succeed, the user must keep both eyes open (above 0.7) for 500
                // ms. Any face with eyes not clearly open, or unknown, restarts the post-action
                // timer. When it fires, autoCapture is set and the next detected frame reports
                // AUTO_CAPTURE.
                actionInProgress = true

                schedulePostActionTimer()

                for (face in faces) {
                    if (face.leftEyeOpenProbability == null || face.rightEyeOpenProbability == null
                        || face.leftEyeOpenProbability!! <= .7f ||
                                face.rightEyeOpenProbability!! <= .7f
                    ) {
                        cancelPostActionTimer()
                        schedulePostActionTimer()
                    }
                }
                notifyListener(
                    SelfieProcessorResponse.COMPLETED,
                    null, frame, lastFaceBounds, false
                )
            } else if (noFaceCount >= 0) {
                // With no current action, this frame only selects the first configured action and
                // sends no response; the fit check applies from the next frame.
                if (currentAction != null) {
                    actionInProgress = true
                    val actionTimeoutMs = currentAction!!.timeout
                    // One timeout timer per action. The flag is cleared on success or reset, so
                    // the next action's timer starts on the following frame.
                    if (!actionTimerScheduled) {
                        actionTimer = Timer()
                        actionTimer.schedule(SelfieTimeoutTask(this), actionTimeoutMs)
                        actionTimerScheduled = true
                    }
                    // Each detected face is judged separately, so a frame with several faces can
                    // advance the action and send several responses.
                    for (face in faces) {
                        var status: SelfieRequestStatus = SelfieRequestStatus.FAIL

                        if (currentAction!!.type === Step.SelfieActionType.Blink) {
                            if (face.leftEyeOpenProbability != null && face.rightEyeOpenProbability != null) {

                                // Eyes open above 0.7 advance stages 0 and 2; both closed below
                                // 0.3 advance stage 1. Open, closed, open reaches 3 and succeeds.
                                if ((blinkStage == 0 || blinkStage >= 2) && (face.leftEyeOpenProbability!! > 0.7f && face.rightEyeOpenProbability!! > 0.7f)) {
                                    blinkStage++
                                } else if ((blinkStage == 1) && (face.leftEyeOpenProbability!! < 0.3f && face.rightEyeOpenProbability!! < 0.3f)) {
                                    blinkStage++
                                }

                                if (blinkStage >= 3) {
                                    status = SelfieRequestStatus.SUCCESS
                                    blinkStage = 0
                                } else {
                                    status = SelfieRequestStatus.WAIT
                                }

                            }
                        } else if (currentAction!!.type === Step.SelfieActionType.Smile) {

                            if (face.smilingProbability != null) {
                                status =
                                    if (face.smilingProbability!! > 0.7f) SelfieRequestStatus.SUCCESS else SelfieRequestStatus.WAIT
                            }
                        }
                        when (status) {
                            SelfieRequestStatus.WAIT -> {
                                notifyListener(
                                    SelfieProcessorResponse.PERFORM_ACTION,
                                    currentAction!!.type,
                                    frame, face.boundingBox, false
                                )
                            }
                            SelfieRequestStatus.SUCCESS -> {
                                val facePosition = face.boundingBox
                                cancelActionTimer()
                                actionIndex++
                                if (actionIndex >= actionsDefinition!!.selfieActions.size) {
                                    actionsCompleted = true
                                    actionIndex = 0
                                    response = SelfieProcessorResponse.COMPLETED
                                    notifyListener(response, null, frame, facePosition, true)
                                } else {
                                    currentAction = actionsDefinition!!.selfieActions[actionIndex]
                                    response = SelfieProcessorResponse.PERFORM_ACTION
                                    notifyListener(
                                        response,
                                        currentAction!!.type,
                                        frame,
                                        facePosition,
                                        true
                                    )
                                }
                            }
                            else -> {
                                notifyListener(SelfieProcessorResponse.FAIL, null, frame, null, false)
                            }
                        }
                    }
                } else if (actionsDefinition != null && actionsDefinition!!.selfieActions.size > 0) {
                    // Start with the first configured action
                    currentAction = actionsDefinition!!.selfieActions[0]
                }
            } else {
                // Reached only when noFaceCount is negative.
                noFaceCount++
                response = SelfieProcessorResponse.OBJECT_NOT_FOUND
                notifyListener(response, null, frame, lastFaceBounds, false)
            }
        } else {
            // An empty or null face list restarts progress and reports the face as lost on every
            // such frame. Clearing waitNotified lets onFaceFound fire again.
            reset()
            notifyListener(
                SelfieProcessorResponse.OBJECT_NOT_FOUND,
                null, frame, null, false
            )
            listener?.onFaceLost()
            waitNotified = false
        }
        // Chains to the next pending frame only after this result has been handled.
        processPendingFrame()
    }

    private fun onDetectionFailed(e: Exception) {
        Log.log("Processor Failed! ${e.message}")
        // Messages containing "Waiting for" count as a warning. Anything else sets failed, which
        // reset and stop leave set, so the chain of pending frames stops here.
        if (e.localizedMessage != null && e.localizedMessage!!.isNotEmpty() && e.localizedMessage!!.contains("Waiting for")) {
            listener?.onError(e, true)
        } else {
            failed = true
            listener?.onError(e, false)
        }

        if (!failed) {
            processPendingFrame()
        }
    }

    /**
     * Synchronized because it is called from detection callbacks and may also be called by frame
     * producers. The slot is emptied before the checks, so a frame skipped while inactive or
     * before transform and targetRect are set is discarded, not retried.
     */
    @Synchronized
    fun processPendingFrame() {
        val frame = pendingFrame
        lastFrame = frame
        pendingFrame = null
        if (frame != null) {
            if (inactive || transform == null || targetRect == null) return
            val frameCopy = frame.deepCopy()
            val image = frameCopy.getInputImage()
            // With retries exceeded, the frame is reported without detection. No callback follows,
            // so the next pending frame waits for another call here.
            if (retriesExceeded) {
                notifyListener(
                    SelfieProcessorResponse.ACTIONS_RETRIES_EXCEEDED,
                    null, frameCopy, lastFaceBounds, false
                )
            } else {
                detectFaces(image, frameCopy)
            }
        }
    }

    /**
     * The flag guard keeps the lateinit timer from being read before it was ever created. A
     * cancelled Timer cannot be reused, so scheduling always creates a new one.
     */
    fun cancelActionTimer() {
        if (actionTimerScheduled) {
            actionTimerScheduled = false
            actionTimer.cancel()
            actionTimer.purge()
        }
    }

    fun cancelPostActionTimer() {
        if (postActionTimerRunning) {
            postActionTimerRunning = false
            postActionTimer.cancel()
            postActionTimer.purge()
        }
    }

    /**
     * Clears action progress and both timers, but leaves retriesExceeded, failed and waitNotified
     * as they are.
     */
    fun reset() {
        actionInProgress = false
        actionsCompleted = false
        autoCapture = false
        actionIndex = 0
        // Restarts at the first configured action, or at none when none is configured.
        currentAction = actionsDefinition?.selfieActions?.getOrNull(actionIndex)
        blinkStage = 0
        noFaceCount = 0
        cancelActionTimer()
        cancelPostActionTimer()
    }

    /**
     * Repeated calls while the timer runs do nothing; callers that want a full 500 ms restart
     * cancel first, as the eye check does.
     */
    fun schedulePostActionTimer() {
        if (postActionTimerRunning) {
            return
        }
        postActionTimer = Timer()
        postActionTimer.schedule(object : TimerTask() {
            override fun run() {
                // run executes on the timer's own thread. It sets autoCapture only if the timer
                // was not cancelled in the meantime.
                if (postActionTimerRunning) {
                    autoCapture = true
                    postActionTimerRunning = false
                    // cancelPostActionTimer skips a timer whose flag is cleared, so it ends here.
                    postActionTimer.cancel()
                }
            }
        }, 500)
        postActionTimerRunning = true
    }

    /**
     * inactive is set first, so any frame still pending is dropped and any detection result
     * arriving late sends no response.
     */
    fun stop() {
        inactive = true
        lastFrame = null
        waitNotified = false
        reset()
        detector.release()
    }
}
