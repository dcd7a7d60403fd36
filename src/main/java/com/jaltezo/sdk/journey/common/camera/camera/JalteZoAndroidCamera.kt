package com.jaltezo.sdk.journey.common.camera.camera

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.PointF
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.hardware.Camera.CameraInfo
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import android.view.WindowManager
import com.google.android.gms.common.images.Size
import com.jaltezo.common.data.models.JalteZoSDKPreferredImageResolution
import com.jaltezo.common.log.TraceLog
import com.jaltezo.sdk.data.models.CameraFrame
import com.jaltezo.sdk.journey.common.camera.focus.FocalRequest
import com.jaltezo.sdk.journey.common.camera.focus.toFocusAreas
import java.io.IOException
import java.nio.ByteBuffer
import java.util.IdentityHashMap
import kotlin.math.abs
import kotlin.math.ceil

class JalteZoAndroidCamera constructor(
    private var activity: Activity,
    private var preferredResolution: JalteZoSDKPreferredImageResolution
) : JalteZoCamera {
    private val processorLock = Any()

    /**
     * 0 is CameraInfo.CAMERA_FACING_BACK.
     */
    var cameraFacing = 0
        private set

    private var camera: Camera? = null
    private var rotationDegrees = 0

    private var focusState = FocusState.NOT_FOCUSED

    override var previewSize: Size? = null

    /**
     * Dedicated thread and associated runnable for calling into the receiver, delivering captured
     * frames through the [onCameraFrameAvailable]. This is done to avoid blocking frame
     * production.
     */
    private val processingRunnable = FrameProcessor()

    private var processingThread: Thread? = null

    /**
     * Map to convert between a byte array, received from the camera, and its associated byte buffer.
     * Entries are cleared when the camera is stopped.
     */
    private val bytesToByteBuffer = IdentityHashMap<ByteArray, ByteBuffer>()

    /**
     * Dummy texture used as the preview target when no surface holder is supplied.
     */
    private var dummySurfaceTexture: SurfaceTexture? = null

    /**
     * This is invoked on the processing thread, not the camera callback thread.
     */
    private var onCameraFrameAvailable: ((CameraFrame)-> Unit)? = null

    /**
     * Dedicated thread for receiving the captured frames from the camera, and to process the frames.
     */
    inner class FrameProcessor : Runnable {
        val lock: Object = Object()

        var pendingBuffer: ByteBuffer? = null
        private var running: Boolean = true

        fun setRunning(isRunning: Boolean) {
            synchronized(lock) {
                running = isRunning
                lock.notifyAll()
            }
        }

        override fun run() {
            var frame: ByteBuffer? = null
            while (true) {
                synchronized(lock) {
                    while (running && pendingBuffer == null) {
                        try {
                            lock.wait()
                        } catch (e: InterruptedException) {
                            TraceLog(TAG,
                                "Frame processing loop terminated. $e"
                            )
                            return
                        }
                    }

                    if (!running) {
                        // Exit the loop once this camera source is stopped or released.  We check
                        // this here, immediately after the wait() above, to handle the case where
                        // setRunning(false) may have triggered the notification.
                        return
                    }

                    frame = pendingBuffer
                    pendingBuffer = null
                }

                try {
                    // Hold the frame lock while processing and sending, so that the camera can be
                    // released.

                    synchronized(processorLock) {
                        // previewSize is set in createCamera before the processing thread is
                        // started.
                        if (frame != null) {
                            val frameData = CameraFrame(
                                frame!!,
                                previewSize!!.width,
                                previewSize!!.height,
                                rotationDegrees
                            )

                            onCameraFrameAvailable?.invoke(frameData)
                        }
                    }
                } catch (t: Exception) {
                    Log.e(TAG, "Exception thrown from receiver.", t)
                } finally {
                    // Every frame taken from pendingBuffer goes back to the camera here, even when
                    // the callback throws. Without this the camera runs out of buffers and stops
                    // delivering frames.
                    camera?.addCallbackBuffer(frame!!.array())
                }
            }
        }
    }

    inner class PreviewFrameCallback: Camera.PreviewCallback {
        override fun onPreviewFrame(data: ByteArray, camera: Camera) {

            val processor = processingRunnable
            synchronized(processor.lock) {
                // Only the newest frame is kept. A frame that the processing thread has not picked
                // up yet goes back to the camera and is dropped, so frames never queue up.
                if (processor.pendingBuffer != null) {
                    camera.addCallbackBuffer(processor.pendingBuffer!!.array())
                    processor.pendingBuffer = null
                }

                // Arrays that are not in the map are ignored and are not handed back to the
                // camera. After stop clears the map, any late frame is dropped this way.
                if (!bytesToByteBuffer.containsKey(data)) {
                    return
                }

                // Hand off data to the processor thread.
                processor.pendingBuffer = bytesToByteBuffer[data]
                processor.lock.notifyAll()
            }
        }
    }

    private fun cleanScreen() {

    }

    @Throws(IOException::class)
    private fun createCamera(): Camera {
        val requestedCameraId = getIdForRequestedCamera(cameraFacing)

        if (requestedCameraId == -1) {
            throw IOException("Could not find requested camera.")
        }
        val camera = Camera.open(requestedCameraId)

        val sizePair = selectSizePair(camera, cameraFacing, preferredResolution)
        if (sizePair == null) {
            throw IOException("Could not find suitable preview size.")
        }
        previewSize = sizePair.preview
        Log.v(TAG, "Camera preview size: $previewSize")

        val previewFpsRange: IntArray? = selectPreviewFpsRange(camera, REQUESTED_FPS)
        if (previewFpsRange == null) {
            throw IOException("Could not find suitable preview frames per second range.")
        }

        val parameters = camera.getParameters()

        val pictureSize = sizePair.picture
        // A null picture size leaves the camera's current picture size unchanged.
        if (pictureSize != null) {
            Log.v(TAG, "Camera picture size: $pictureSize")
            parameters.setPictureSize(pictureSize.width, pictureSize.height)
        }

        parameters.setPreviewSize(previewSize!!.width, previewSize!!.height)
        parameters.setPreviewFpsRange(
            previewFpsRange[0],
            previewFpsRange[1])

        // Preview buffers are sized for NV21, so the format must match IMAGE_FORMAT.
        parameters.setPreviewFormat(ImageFormat.NV21)

        setRotation(camera, parameters, requestedCameraId)

        if (REQUESTED_AUTO_FOCUS) {
            if (parameters.getSupportedFocusModes()
                    .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
            ) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
            } else {
                Log.i(TAG, "Camera auto focus is not supported on this device.")
            }
        }

        camera.setParameters(parameters)

        // Four frame buffers are cycled between the camera and the processing thread.
        camera.setPreviewCallbackWithBuffer(PreviewFrameCallback())
        // The camera delivers a frame only while it holds a free buffer. With four buffers, one
        // can sit pending and one can be processed while the camera keeps filling the rest.
        camera.addCallbackBuffer(createPreviewBuffer(previewSize!!))
        camera.addCallbackBuffer(createPreviewBuffer(previewSize!!))
        camera.addCallbackBuffer(createPreviewBuffer(previewSize!!))
        camera.addCallbackBuffer(createPreviewBuffer(previewSize!!))

        return camera
    }

    private fun createPreviewBuffer(previewSize: Size): ByteArray {
        val bitsPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.NV21)
        val sizeInBits = previewSize.height.toLong() * previewSize.width * bitsPerPixel.toLong()
        // NV21 uses 12 bits per pixel. For 1920x1080, that is 1920 * 1080 * 12 = 24,883,200 bits,
        // or 3,110,400 bytes, plus one, giving 3,110,401 bytes.
        val bufferSize = ceil(sizeInBits / 8.0).toInt() + 1

        // Creating the byte array this way and wrapping it, as opposed to using .allocate(),
        // should guarantee that there will be an array to work with.
        val byteArray = ByteArray(bufferSize)
        val buffer = ByteBuffer.wrap(byteArray)
        // The camera returns the same array instance it was given, and the lookup in
        // onPreviewFrame is keyed on that instance. So the wrapper must be backed by exactly this
        // array.
        check(!(!buffer.hasArray() || buffer.array() != byteArray)) { "Failed to create valid buffer for camera source." }
        bytesToByteBuffer[byteArray] = buffer
        return byteArray
    }

    private fun setRotation(
        camera: Camera,
        parameters: Camera.Parameters,
        cameraId: Int
    ) {
        val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        val degrees: Int = when (val deviceRotation: Int = windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_0 -> {
                0
            }

            Surface.ROTATION_90 -> {
                90
            }

            Surface.ROTATION_180 -> {
                180
            }

            Surface.ROTATION_270 -> {
                270
            }

            else -> {
                Log.e(TAG, "Bad rotation value: $deviceRotation")
                0
            }
        }

        val cameraInfo: CameraInfo = CameraInfo()
        Camera.getCameraInfo(cameraId, cameraInfo)

        val displayAngle: Int

        if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
            // For a front camera with orientation 270 and a device at rotation 0, rotationDegrees
            // is 270 and displayAngle is (360 - 270) % 360 = 90.
            rotationDegrees = (cameraInfo.orientation + degrees) % 360
            displayAngle = (360 - rotationDegrees) % 360 // compensate the mirror
        } else { // back-facing
            // Adding 360 keeps the result non-negative. With orientation 90 and device rotation
            // 180, the result is (90 - 180 + 360) % 360 = 270.
            rotationDegrees = (cameraInfo.orientation - degrees + 360) % 360
            displayAngle = rotationDegrees
        }

        camera.setDisplayOrientation(displayAngle)
        parameters.setRotation(rotationDegrees)
    }

    @Synchronized
    @Throws(IOException::class)
    fun start(): JalteZoAndroidCamera {
        // Calling start again while a camera is open does nothing. A new facing or resolution
        // applies only after stop and start.
        if (camera != null) {
            return this
        }

        camera = createCamera()

        // Preview into a dummy texture since no surface is supplied
        dummySurfaceTexture = SurfaceTexture(DUMMY_TEXTURE_NAME)
        camera!!.setPreviewTexture(dummySurfaceTexture)
        // This flag tells stop which preview target to clear.
        usingSurfaceTexture = true

        camera!!.startPreview()

        processingThread = Thread(processingRunnable)
        // Running is set back to true before the thread starts. Otherwise a flag left false by an
        // earlier stop would make the new thread exit at once.
        processingRunnable.setRunning(true)
        processingThread!!.start()
        return this
    }

    private var usingSurfaceTexture = false
    @Synchronized
    override fun start(surfaceHolder: SurfaceHolder): JalteZoCamera {
        if (camera != null) {
            return this
        }

        camera = createCamera()
        camera!!.setPreviewDisplay(surfaceHolder)
        camera!!.startPreview()

        processingThread = Thread(processingRunnable)
        processingRunnable.setRunning(true)
        processingThread!!.start()
        usingSurfaceTexture = false
        return this
    }

    /** Stops the camera and releases its resources.  */
    @Synchronized
    override fun stop() {
        // The processing thread is stopped and joined before the camera is released. This way no
        // frame is being delivered, and no buffer is being returned, while the camera is torn
        // down.
        processingRunnable.setRunning(false)
        if (processingThread != null) {
            try {
                // Wait for the thread to complete to ensure that we can't have multiple threads
                // executing at the same time (i.e., which would happen if we called start too
                // quickly after stop).
                processingThread!!.join()
            } catch (e: InterruptedException) {
                TraceLog(TAG,
                    "Frame processing thread interrupted on release."
                )
            }
            processingThread = null
        }

            // Release the camera.
            if (camera != null) {
                camera!!.stopPreview()
                camera!!.setPreviewCallbackWithBuffer(null)
                try {
                    if (usingSurfaceTexture) {
                        camera!!.setPreviewTexture(null)
                        dummySurfaceTexture?.release()
                    }else {
                        camera!!.setPreviewDisplay(null)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to clear camera preview: $e")
                }
                camera!!.release()
                camera = null
                // A released camera never answers an autofocus that is still running.
                focusState = FocusState.NOT_FOCUSED
            }

        // Release the reference to any image buffers, since these will no longer be in use.
        bytesToByteBuffer.clear()
    }

    /**
     * This holds the preview size and an optional picture size. A null picture means the camera's
     * picture size is left as is.
     */
    class SizePair {
        val preview: Size
        val picture: Size?

        constructor(previewSize: Camera.Size, pictureSize: Camera.Size?) {
            preview = Size(previewSize.width, previewSize.height)
            picture = if (pictureSize != null) Size(pictureSize.width, pictureSize.height) else null
        }

        constructor(previewSize: Size, pictureSize: Size?) {
            preview = previewSize
            picture = pictureSize
        }

        override fun toString(): String {
            return "picture->$picture, preview->$preview"
        }
    }

    enum class FocusState {
        NOT_FOCUSED, FOCUSING, FOCUSED
    }

    companion object {
        private const val REQUESTED_FPS = 15.0f
        private const val REQUESTED_AUTO_FOCUS = true
        const val IMAGE_FORMAT: Int = ImageFormat.NV21
        private const val WIDTH_FH = 1920
        private const val HEIGHT_FH = 1080
        private const val WIDTH_4K = 3840
        private const val HEIGHT_4K = 2160
        private const val DUMMY_TEXTURE_NAME = 100

        private const val TAG = "JalteZoCamera"

        /**
         * Threshold for deciding that an aspect ratio is close enough to another to be considered
         * equal.
         */
        private const val ASPECT_RATIO_TOLERANCE = 0.01f

        private fun generateValidPreviewSizeList(
            camera: Camera,
            cameraFacing: Int,
            preferredResolution: JalteZoSDKPreferredImageResolution
        ): List<SizePair> {
            // Front cameras always take the Full HD path. Back cameras take the 4K path unless
            // FULL_HD is preferred.
            return  if (cameraFacing == CameraInfo.CAMERA_FACING_FRONT || preferredResolution == JalteZoSDKPreferredImageResolution.FULL_HD) {
                selectFullHDResolutionForCamera(camera)
            } else {
                select4KResolutionForBackCamera(camera)
            }
        }

        private fun getIdForRequestedCamera(facing: Int): Int {
            val cameraInfo: CameraInfo = CameraInfo()
            for (i in 0 until Camera.getNumberOfCameras()) {
                Camera.getCameraInfo(i, cameraInfo)
                // The first camera with the requested facing is used.
                if (cameraInfo.facing == facing) {
                    return i
                }
            }
            return -1
        }

        private fun select4KResolutionForBackCamera(camera: Camera): List<SizePair> {
            val parameters = camera.parameters
            val previewSize = parameters.supportedPreviewSizes
            val pictureSize = parameters.supportedPictureSizes

            val screenWidth = Resources.getSystem().displayMetrics.widthPixels
            val screenHeight = Resources.getSystem().displayMetrics.heightPixels
            // This is width over height, while previews below are compared as height over width.
            // In portrait, 1080x2400 gives 0.45, and a 1920x1080 preview gives 1080 / 1920 =
            // 0.5625, which passes.
            val screenAspectRatio = screenWidth.toFloat() / screenHeight.toFloat()

            // Keep previews between Full HD and 4K
            var validPreviews = previewSize.filter {
                it.height <= HEIGHT_4K &&
                        it.width <= WIDTH_4K &&
                        it.height >= HEIGHT_FH &&
                        it.width >= WIDTH_FH
            }

            // If no preview lies between Full HD and 4K, every supported size becomes a candidate.
            if(validPreviews.isEmpty()) {
                validPreviews = parameters.supportedPreviewSizes
            }


            // Filter previews that match screen aspect ratio
            val aspectRatioMatchPreviews = validPreviews.filter {val aspectRatio = it.height.toFloat() / it.width.toFloat()
                aspectRatio >= screenAspectRatio
            }

            // Pick the highest resolution from aspect-matching previews
            val bestPreviewSize = aspectRatioMatchPreviews.maxByOrNull { it.height.toFloat() * it.width } ?:
            // Fallback to the largest preview with a smaller aspect ratio
            validPreviews.filter {val aspectRatio = it.height.toFloat() / it.width.toFloat()
                aspectRatio < screenAspectRatio
            }.maxByOrNull { it.height.toFloat() * it.width }

            val validPictureSizes = mutableListOf<Camera.Size?>()


            bestPreviewSize?.let {
                val previewAspectRatio = bestPreviewSize.height.toFloat() / bestPreviewSize.width.toFloat()
                // Choose the largest picture size with a matching aspect ratio
                val matchingPictures = pictureSize.filter {
                    // Picture sizes within 0.2 of the preview's height-to-width ratio are
                    // preferred. If none exists, the largest size outside that range is used, or
                    // null if there are no picture sizes.
                    abs(it.height.toFloat() / it.width.toFloat() - previewAspectRatio) < 0.2
                }

                val bestPictureSize = matchingPictures.maxByOrNull { it.height.toFloat() * it.width } ?:
                // Fallback to the largest picture size with a different aspect ratio
                pictureSize.filter {
                    abs(it.height.toFloat() / it.width.toFloat() - previewAspectRatio) > 0.2
                }.maxByOrNull { it.height.toFloat() * it.width }
                validPictureSizes.add(bestPictureSize)
            }

            // When bestPreviewSize is non-null, the let block above has added exactly one element,
            // possibly null, so index 0 exists.
            val validPair: SizePair? = if(bestPreviewSize!=null)SizePair(bestPreviewSize,validPictureSizes.get(0)) else null

            return validPair?.let { listOf(it) } ?: emptyList()
        }

        private fun selectFullHDResolutionForCamera(camera: Camera): List<SizePair> {
            val parameters = camera.parameters
            val previewSizes = parameters.supportedPreviewSizes
            val pictureSizes = parameters.supportedPictureSizes

            // Find the picture size that is closest to Full HD resolution
            val pictureSize = pictureSizes.filter {
                // 1920 * 1080 = 2,073,600 pixels. The smallest size with at least that many pixels
                // is chosen. Failing that, the largest smaller size is used.
                it.width * it.height >= WIDTH_FH * HEIGHT_FH // Filter out smaller than Full HD
            }.minByOrNull { it.width * it.height } // Select smallest resolution >= Full HD
                ?: pictureSizes.filter {
                    it.width * it.height <= WIDTH_FH * HEIGHT_FH // Filter out larger than Full HD
                }.maxByOrNull { it.width * it.height } // Select largest resolution <= Full HD

            // Find the preview size that is closest to Full HD resolution
            val previewSize = previewSizes.filter {
                it.width * it.height >= WIDTH_FH * HEIGHT_FH // Filter out smaller than Full HD
            }.minByOrNull { it.width * it.height } // Select smallest resolution >= Full HD
                ?: previewSizes.filter {
                    it.width * it.height <= WIDTH_FH * HEIGHT_FH // Filter out larger than Full HD
                }.maxByOrNull { it.width * it.height } // Select largest resolution <= Full HD

            val sizePair: SizePair?
            sizePair = if(previewSize!=null) SizePair(previewSize, pictureSize) else null
            return sizePair?.let { listOf(it) } ?: emptyList()
        }

        private fun selectPreviewFpsRange(camera: Camera, desiredPreviewFps: Float): IntArray? {
            // Camera fps ranges are in thousandths of a frame per second, so 15 fps becomes 15000.
            val desiredPreviewFpsScaled = (desiredPreviewFps * 1000.0f).toInt()
            var selectedFpsRange: IntArray? = null
            var minDiff = Int.MAX_VALUE

            val previewFpsRangeList = camera.parameters.supportedPreviewFpsRange
            for (range in previewFpsRangeList) {

                val deltaMin = desiredPreviewFpsScaled - range[0]
                val deltaMax = desiredPreviewFpsScaled - range[1]
                // The closer both ends are to the target, the lower the score. For a 15 fps
                // target, [15000, 30000] scores 15000 and [7000, 15000] scores 8000, so the second
                // wins. On a tie, the earlier range is kept.
                val diff = abs(deltaMin) + abs(deltaMax)

                if (diff < minDiff) {
                    selectedFpsRange = range
                    minDiff = diff
                }
            }
            return selectedFpsRange
        }

        /**
         * Using the camera, this finds the preferred preview and picture size pair.
         *
         * @return the preferred size pair, or null if none was found
         */
        fun selectSizePair(camera: Camera, cameraFacing: Int, preferredResolution: JalteZoSDKPreferredImageResolution): SizePair? {
            val validPreviewSizes = generateValidPreviewSizeList(camera, cameraFacing, preferredResolution)

            return validPreviewSizes.firstOrNull()
        }
    }

    @Synchronized
    @Deprecated("Deprecated")
    override fun focusOn(point: PointF) {
        @Suppress("DEPRECATION")
        try {
            val supportedFocusMode = camera?.parameters?.supportedFocusModes ?: return
            if (!supportedFocusMode.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                return

            // This stops a second autofocus from starting while one is running. The state is reset
            // by the autofocus callback or by the catch below.
            if(focusState == FocusState.FOCUSING) {
                return
            }
            val size = Size(previewSize!!.height, previewSize!!.width)
            val focalRequest = FocalRequest(point, size)
            val focusAreas = focalRequest.toFocusAreas(rotationDegrees, false)
            focusState = FocusState.FOCUSING

            // Any running focus is cancelled before switching to FOCUS_MODE_AUTO with new areas.
            camera?.cancelAutoFocus()
            camera?.let {
                if(it != null) {
                    val params = it.parameters
                    params?.focusAreas?.clear()
                    params?.meteringAreas?.clear()
                    params?.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
                    // Areas are set only when the device supports at least one focus or metering
                    // area.
                    if ((params?.maxNumFocusAreas ?: 0) > 0) params?.focusAreas = focusAreas
                    if ((params?.maxNumMeteringAreas ?: 0) > 0) params!!.meteringAreas = focusAreas
                    it.parameters = params
                }
            }
            camera?.autoFocus { success, _ ->
                focusState = if (success) FocusState.FOCUSED else FocusState.NOT_FOCUSED
            }
        }catch (e:Exception) {
            TraceLog("TTF","JalteZoCamera focus error $e")
            focusState = FocusState.NOT_FOCUSED
            e.printStackTrace()
        }
    }

    override fun release() {
        // stop joins the processing thread, so no frame is being delivered once it returns; it runs
        // outside processorLock, which that thread may be waiting for.
        stop()
        synchronized(processorLock) {
            cleanScreen()
        }
    }

    override fun setCameraFrameCallback(callback: (CameraFrame) -> Unit) {
        onCameraFrameAvailable = callback
    }

    @Synchronized
    override fun setFacing(facing: Int) {
        // Only the back and front facing constants are accepted. The choice is read by
        // createCamera, so it takes effect on the next start.
        require(!(facing != CameraInfo.CAMERA_FACING_BACK && facing != CameraInfo.CAMERA_FACING_FRONT)) {
            "Invalid camera: $facing"
        }
        this.cameraFacing = facing
    }

    override fun takePicture(onPictureTaken:(photo: Bitmap) -> Unit) {
        camera?.let { camera ->
            camera.takePicture(null, null) { data, camera ->
                // Taking a picture stops the preview; frames are delivered again from here.
                camera.startPreview()
                if(data!=null) {
                    // decodeByteArray returns null for data it cannot decode. In that case
                    // onPictureTaken is not called.
                    BitmapFactory.decodeByteArray(data, 0, data.size)?.let {
                        onPictureTaken(it)
                        TraceLog("navEvent.stepType", " captureEvent.postValue ")
                    }
                }
            }
        }
    }
}
