/*
 * Wraps a JalteZoCamera in a fragment whose SurfaceView shows the preview. startCamera returns
 * early unless a surface holder, the camera permission and framesWanted are all present, and each
 * event that supplies one of them (surfaceCreated, a granted request, startFrameProcessor) calls
 * it again, so the camera starts when the last one arrives. Frames leave through frameEvent, and a
 * change of facing or resolution releases the camera and builds a new one.
 */
package com.jaltezo.sdk.journey.common.camera

import android.Manifest
import android.graphics.Bitmap
import android.graphics.PointF
import android.hardware.Camera.CameraInfo
import android.view.Gravity
import android.view.SurfaceHolder
import android.widget.FrameLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.MutableLiveData
import app.jaltezo.ui.BindingFragment
import app.journey.nav.camera.CameraPermissionDeniedHandler
import com.jaltezo.common.data.models.JalteZoSDKPreferredImageResolution
import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.common.extensions.showInfoDialog
import com.jaltezo.common.log.TraceLog
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.R
import com.jaltezo.sdk.data.models.CameraFrame
import com.jaltezo.sdk.databinding.FragmentCameraJaltezoSdkBinding
import com.jaltezo.sdk.journey.common.camera.camera.JalteZoAndroidCamera
import com.jaltezo.sdk.journey.common.camera.camera.JalteZoCamera
import kotlin.math.max

/**
 * The camera of the capture screens: it asks for the camera permission, previews on its surface,
 * centre-cropped to fill the screen, and hands the screen its frames while the frame processor runs.
 * The camera runs only while the surface exists, the permission is granted and frames are wanted.
 */
class JalteZoSDKCameraView :
    BindingFragment<FragmentCameraJaltezoSdkBinding>(FragmentCameraJaltezoSdkBinding::inflate),
    SurfaceHolder.Callback {

    /**
     * Picks the CameraInfo facing used when startCamera builds a camera.
     */
    enum class CameraSide { FRONT, BACK }

    val captureEvent = MutableLiveData<Bitmap>()

    // Posted from the camera's processing thread
    val frameEvent = MutableLiveData<CameraFrame>()
    /**
     * Set true on every start that finds the permission granted; never set false here.
     */
    val alreadyHasCameraPermission = MutableLiveData<Boolean>()
    val isCameraPermissionGranted = MutableLiveData<Boolean>()
    val isCameraPermissionDenied = MutableLiveData<Boolean>()

    /**
     * Null until startCamera builds one and after each release; kept across stop and start.
     */
    private var camera: JalteZoCamera? = null
    private var resolution = JalteZoSDKPreferredImageResolution.FULL_HD
    private var side = CameraSide.BACK
    /**
     * Starts false, so the camera stays off until the screen calls startFrameProcessor, even with
     * surface and permission ready.
     */
    private var framesWanted = false
    private var surfaceHolder: SurfaceHolder? = null

    // After a denial, the dismissed dialog records it and leaves the screen (CameraPermissionDeniedHandler)
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            // startCamera still returns early if the surface or the frame request isn't ready yet.
            isCameraPermissionGranted.value = true
            startCamera()
        } else {
            requireContext().showInfoDialog(
                requireContext().getWhiteLabelString(R.string.camera_request),
                requireContext().getWhiteLabelString(R.string.camera_request_denied_fully),
                callback = CameraPermissionDeniedHandler(this)
            )
        }
    }

    override fun FragmentCameraJaltezoSdkBinding.initialize() {
        // Registers for surface events; no camera can start before surfaceCreated supplies the
        // holder.
        cameraPreview.holder.addCallback(this@JalteZoSDKCameraView)
    }

    override fun onStart() {
        super.onStart()
        // Told on every start, so the screen resumes its processing each time it comes back
        if (hasCameraPermission()) {
            alreadyHasCameraPermission.value = true
        } else {
            permissionRequest.launch(Manifest.permission.CAMERA)
        }
    }

    override fun onDestroyView() {
        // Released with the view, since its surface goes too; a later start builds a fresh camera.
        camera?.release()
        camera = null
        super.onDestroyView()
    }

    fun startFrameProcessor() {
        framesWanted = true
        startCamera()
    }

    fun stopFrameProcessor() {
        framesWanted = false
        // stop keeps the camera instance, so startFrameProcessor starts the same one again with
        // its facing and resolution.
        camera?.stop()
    }

    fun stopFrameProcessorThenRestartJourney() {
        stopFrameProcessor()
        JalteZo.restartJourney(requireActivity())
    }

    fun setPreferredImageResolution(preferredResolution: JalteZoSDKPreferredImageResolution) {
        if (preferredResolution == resolution) return
        resolution = preferredResolution
        restartCamera()
    }

    fun switchCamera(cameraSide: CameraSide) {
        if (cameraSide == side) return
        side = cameraSide
        restartCamera()
    }

    fun focusOn(point: PointF) {
        camera?.focusOn(point)
    }

    // The camera is built again, as facing and resolution apply when it opens
    private fun restartCamera() {
        camera?.release()
        camera = null
        startCamera()
    }

    private fun startCamera() {
        val holder = surfaceHolder ?: return
        if (!framesWanted || !hasCameraPermission()) return
        // An existing camera is reused as is; only a new one takes the current side and
        // resolution.
        val camera = camera ?: JalteZoAndroidCamera(requireActivity(), resolution).apply {
            setFacing(if (side == CameraSide.FRONT) CameraInfo.CAMERA_FACING_FRONT else CameraInfo.CAMERA_FACING_BACK)
            // postValue because frames arrive on the camera's thread; values posted before the
            // main thread runs are coalesced, so observers see only the latest.
            setCameraFrameCallback { frameEvent.postValue(it) }
        }.also { camera = it }
        try {
            camera.start(holder)
            // fillScreen reads previewSize, known only once start has run.
            fillScreen()
        } catch (e: Exception) {
            // A failed start is only logged; the camera stays assigned, so the next startCamera
            // tries start on it again.
            TraceLog(TAG, "Camera start failed: $e")
        }
    }

    /**
     * Sizes the surface to the upright preview scaled to cover the screen; the screen's frame cuts
     * what overflows, as JalteZoSDKTransformToScreen assumes.
     */
    private fun fillScreen() {
        val size = camera?.previewSize ?: return
        val root = binding.root
        val portrait = root.height >= root.width
        // The preview is treated as upright: in portrait its shorter side becomes the width, and
        // equal root sides count as portrait.
        val width = (if (portrait) minOf(size.width, size.height) else maxOf(size.width, size.height)).toFloat()
        val height = (if (portrait) maxOf(size.width, size.height) else minOf(size.width, size.height)).toFloat()
        // Example: a 1920x1080 preview on a 1080x2400 portrait root becomes 1080x1920, scale
        // max(1.0, 1.25) = 1.25, so the surface is 1350x2400 and centring leaves 135 px past each
        // side.
        val scale = max(root.width / width, root.height / height)
        binding.cameraPreview.layoutParams =
            FrameLayout.LayoutParams((width * scale).toInt(), (height * scale).toInt(), Gravity.CENTER)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceHolder = holder
        startCamera()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceHolder = null
        // Stopped, not released, so the next surfaceCreated can start the same camera.
        camera?.stop()
    }

    companion object {
        private const val TAG = "JalteZoSDKCameraView"
    }
}
