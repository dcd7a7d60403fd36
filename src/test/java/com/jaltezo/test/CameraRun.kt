/*
 * Gives the capture tests a phone's cameras and media under Robolectric. The call order is device,
 * then open to walk the host app to a capture screen, then camera to create its preview surface,
 * then any number of show calls, each writing a picture into a preview buffer and delivering it as
 * one frame. ShadowDeviceCamera records the camera whose preview runs in a shared static, which
 * show, focusAreas and the permission test read. ShadowYuvImage and ShadowMatrixBitmap supply JPEG
 * encoding of NV21 frames and matrix transforms of bitmaps, and video sets up the codecs and
 * player that recordings use.
 */
package com.jaltezo.test

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.YuvImage
import android.hardware.Camera
import android.hardware.Camera.CameraInfo
import android.media.MediaFormat
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
import android.view.SurfaceView
import android.widget.Button
import app.errorfeedback.ui.StepFragment
import androidx.fragment.app.Fragment
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.jaltezo.sdk.R
import com.jaltezo.sdk.journey.JalteZoSDKJourneyActivity
import com.jaltezo.sdk.journey.common.camera.JalteZoSDKCameraView
import com.jaltezo.test.JourneyRun.host
import com.jaltezo.test.JourneyRun.next
import com.jaltezo.test.JourneyRun.screen
import com.jaltezo.test.JourneyRun.views
import com.jaltezo.test.JourneyRun.waitFor
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLegacyBitmap
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.OutputStream

/**
 * The phone the capture screens run on: a back camera (sensor turned 90°) and a front one (270°), both
 * Robolectric's Camera shadow, shown pictures as NV21 preview frames. Tests that use it run with
 * @Config(shadows = [ShadowDeviceCamera::class, ShadowYuvImage::class, ShadowMatrixBitmap::class]), plus
 * ShadowGoogleApiAvailability for a phone with Play Services.
 */
object CameraRun {

    /** The cameras, and the camera permission held ([granted]) or not. */
    fun device(granted: Boolean = true) {
        // Camera info and the open camera are static, so both are reset here to drop whatever an
        // earlier test left.
        ShadowCamera.clearCameraInfo()
        ShadowDeviceCamera.open = null
        // Camera id 0 faces back with its sensor at 90 degrees, and id 1 faces front at 270.
        ShadowCamera.addCameraInfo(0, CameraInfo().apply { facing = CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        ShadowCamera.addCameraInfo(1, CameraInfo().apply { facing = CameraInfo.CAMERA_FACING_FRONT; orientation = 270 })
        // When granted is false the permission stays unheld, so the screen has to request it.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    }

    /** The example host app on [flow], from its first step's prompt ("I'm ready") to the camera screen [S]. */
    internal inline fun <reified S : Fragment> open(flow: String): Pair<JalteZoSDKJourneyActivity, S> {
        val journey = next<JalteZoSDKJourneyActivity>(host(flow))
        val prompt = waitFor("the prompt") { screen(journey) as? StepFragment }
        // Presses the prompt's button whose text is the current step action, which leads to the
        // camera screen.
        views(prompt.requireView()).filterIsInstance<Button>().first { it.text == journey.viewModel.stepAction.value }.performClick()
        return journey to waitFor("the camera screen") { screen(journey) as? S }
    }

    /** The capture screen's camera, its preview surface created and the screen drawn as the window does when it shows. */
    fun camera(screen: Fragment): JalteZoSDKCameraView {
        // The camera view is a child fragment in the capture screen's R.id.camera container.
        val view = waitFor("the camera view") { screen.childFragmentManager.findFragmentById(R.id.camera) as? JalteZoSDKCameraView }
        val holder = shadowOf(view.requireView().findViewById<SurfaceView>(R.id.camera_preview)).fakeSurfaceHolder
        // Tells every callback registered on the fake holder that the surface exists, as a shown
        // window would.
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        val root = screen.requireView()
        // Draws the whole screen once into an offscreen bitmap of its own size, running each
        // view's onDraw.
        root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
        return view
    }

    /**
     * Shows [picture] (the luma at x, y of the upright image, both in 0..1) to the open camera as one
     * preview frame, and waits until the screen has it (or has closed the camera, as a capture does).
     */
    fun show(view: JalteZoSDKCameraView, picture: (Float, Float) -> Int) {
        // show needs a camera with a running preview, which startPreview records in
        // ShadowDeviceCamera.open.
        val camera = checkNotNull(ShadowDeviceCamera.open) { "no camera is open" }
        val shadow = Shadow.extract<ShadowCamera>(camera)
        val size = camera.parameters.previewSize
        val (w, h) = size.width to size.height
        val info = CameraInfo().also { Camera.getCameraInfo(ShadowCamera.getLastOpenedCameraId(), it) }
        // At 90 or 270 degrees the upright image is h wide and w tall, so the picture's
        // coordinates are scaled by the swapped sizes.
        val turned = info.orientation % 180 != 0
        val buffers = shadow.addedCallbackBuffers.distinct()
        // Buffers added more than once count once, and the frames counter cycles through them
        // round robin, so consecutive frames use different buffers when several exist.
        val data = buffers[ShadowDeviceCamera.frames++ % buffers.size]
        // 128 sets the NV21 chroma bytes after the w*h luma bytes to zero colour, and the loop
        // below overwrites only the luma.
        data.fill(128.toByte())
        for (ry in 0 until h) for (rx in 0 until w) {
            // The sensor's pixel (rx, ry) seen upright, as a detector turns the frame by its rotation
            val (x, y) = when (info.orientation) {
                // For example, with w=4 and h=2 at 90 degrees, sensor pixel (0,0) maps to upright
                // (1,0) and samples picture(0.5, 0), the top right of the 2-wide upright image.
                90 -> h - 1 - ry to rx
                270 -> ry to w - 1 - rx
                180 -> w - 1 - rx to h - 1 - ry
                else -> rx to ry
            }
            // Luma is stored row-major from the start of the buffer, one byte per sensor pixel at
            // ry*w+rx.
            data[ry * w + rx] = picture(x / (if (turned) h else w).toFloat(), y / (if (turned) w else h).toFloat()).toByte()
        }
        // The current frame event is kept so that the wait below can tell by identity when a new
        // frame has been published.
        val before = view.frameEvent.value
        shadow.invokePreviewCallback(data)
        // A capture started by this frame closes the camera, and then no new frame event is
        // needed.
        waitFor("the frame on the screen") { view.frameEvent.value !== before || ShadowDeviceCamera.open == null }
    }

    /**
     * The phone's video codecs: an H.264 encoder that passes frames through as they are, and a decoder
     * that reads the recording [file] as a 0.1 s video showing [frame] and plays it. Gives the players made.
     */
    fun video(file: File, frame: Bitmap): List<ShadowMediaPlayer> {
        // One 1920x1080 frame in YUV 4:2:0 is 1920*1080*3/2 = 3,110,400 bytes, used as both the
        // input and output buffer size.
        val size = 1920 * 1080 * 3 / 2
        // The encoder copies each input buffer to its output unchanged.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(size, size) { input, output -> output.put(input) })
        // Registers a 100 ms duration and the frame's width and height under the file's path.
        mapOf(METADATA_KEY_DURATION to "100", METADATA_KEY_VIDEO_WIDTH to "${frame.width}", METADATA_KEY_VIDEO_HEIGHT to "${frame.height}")
            .forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(file.path, key, value) }
        ShadowMediaMetadataRetriever.addFrame(file.path, 0, frame)
        // The player sees a 100 ms media at the canonical path, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.canonicalPath), ShadowMediaPlayer.MediaInfo(100, 0))
        // The returned list starts empty and fills as the create listener sees each new player.
        return mutableListOf<ShadowMediaPlayer>().also { players -> ShadowMediaPlayer.setCreateListener { _, player -> players += player } }
    }

    /** The camera after a tap to focus: where it was asked to focus. */
    fun focusAreas(): List<Camera.Area>? = ShadowDeviceCamera.open?.parameters?.focusAreas
}

/** The phone's cameras: they focus on a point (auto focus with one focus and metering area), and keep their orientation. */
@Implements(Camera::class)
class ShadowDeviceCamera : ShadowCamera() {
    /**
     * The Camera this shadow belongs to, which gives access to its parameters and identity.
     */
    @RealObject private lateinit var real: Camera

    @Implementation
    override fun startPreview() {
        super.startPreview()
        // Set on the running camera's parameters after super.startPreview: auto focus supported,
        // with at most one focus area and one metering area.
        shadowOf(real.parameters).apply {
            setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO)
            setMaxNumFocusAreas(1)
            setMaxNumMeteringAreas(1)
        }
        open = real
    }

    @Implementation
    override fun stopPreview() {
        super.stopPreview()
        // Clears open only while it still points to this camera, so stopping an older camera
        // leaves a newer one recorded.
        if (open === real) open = null
    }

    // Robolectric's shadow writes the display orientation into the camera's info, which a device doesn't
    @Implementation
    override fun setDisplayOrientation(degrees: Int) {}

    /**
     * Static across instances and tests, which is why device resets open.
     */
    companion object {
        /** The camera showing its preview. */
        var open: Camera? = null
        /**
         * Counts the frames show has delivered and selects the buffer each one uses.
         */
        var frames = 0
    }
}

/** The phone's JPEG encoder for NV21 images (Robolectric has none). */
@Implements(YuvImage::class)
class ShadowYuvImage {
    /**
     * The YuvImage being compressed, read for its size and NV21 data.
     */
    @RealObject private lateinit var image: YuvImage

    @Implementation
    fun compressToJpeg(rectangle: Rect, quality: Int, stream: OutputStream): Boolean {
        val (w, h, yuv) = Triple(image.width, image.height, image.yuvData)
        fun at(i: Int) = yuv[i].toInt() and 0xFF
        // NV21 stores w*h luma bytes, then V,U pairs shared by each 2x2 block, and c is the V byte
        // for pixel i; with w=4, pixel i=10 (row 2, column 2) gives c = 16 + 1*4 + 2 = 22, with U
        // at 23.
        val pixels = IntArray(w * h) { i ->
            val c = w * h + i / w / 2 * w + (i % w and 1.inv())
            val (y, v, u) = Triple(at(i).toFloat(), at(c) - 128f, at(c + 1) - 128f)
            fun clamp(f: Float) = f.toInt().coerceIn(0, 255)
            // Standard BT.601 conversion from YCbCr with chroma centred on 128, each channel
            // clamped to 0..255.
            Color.rgb(clamp(y + 1.402f * v), clamp(y - 0.344f * u - 0.714f * v), clamp(y + 1.772f * u))
        }
        val bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
        // Encodes only the requested rectangle of the converted image, at the given JPEG quality.
        return Bitmap.createBitmap(bitmap, rectangle.left, rectangle.top, rectangle.width(), rectangle.height())
            .compress(Bitmap.CompressFormat.JPEG, quality, stream)
    }
}

/** Bitmaps turned or mirrored by a matrix keep their pixels (Robolectric's legacy graphics leaves them blank). */
@Implements(Bitmap::class)
class ShadowMatrixBitmap : ShadowLegacyBitmap() {
    companion object {
        /**
         * Stands in for Bitmap.createBitmap taking a source region and a matrix.
         */
        @JvmStatic @Implementation(methodName = "createBitmap")
        fun transformed(src: Bitmap, x: Int, y: Int, w: Int, h: Int, m: Matrix?, filter: Boolean): Bitmap {
            // With no crop and no transform the source bitmap itself is returned.
            if (x == 0 && y == 0 && w == src.width && h == src.height && (m == null || m.isIdentity)) return src
            // The output size is the region's rectangle after the matrix; a 90-degree rotation
            // maps a 4x2 region (0,0,4,2) to (-2,0,0,4), giving a 2x4 output.
            val bounds = RectF(0f, 0f, w.toFloat(), h.toFloat()).also { m?.mapRect(it) }
            val (outW, outH) = Math.round(bounds.width()) to Math.round(bounds.height())
            val (pixels, inverse, p) = Triple(IntArray(w * h), Matrix().also { m?.invert(it) }, FloatArray(2))
            // Copies the region starting at x, y, so the source coordinates below are relative to
            // its corner.
            src.getPixels(pixels, 0, w, x, y, w, h)
            val out = IntArray(outW * outH) { i ->
                p[0] = bounds.left + i % outW + 0.5f; p[1] = bounds.top + i / outW + 0.5f
                inverse.mapPoints(p)
                val (sx, sy) = p[0].toInt() to p[1].toInt()
                // The float coordinates are checked for negatives because toInt turns -0.5 into 0,
                // and points outside the region become 0, a transparent pixel.
                if (p[0] >= 0 && p[1] >= 0 && sx < w && sy < h) pixels[sy * w + sx] else 0
            }
            // Keeps the source's config, or ARGB_8888 when the source has none.
            return Bitmap.createBitmap(outW, outH, src.config ?: Bitmap.Config.ARGB_8888).apply { setPixels(out, 0, outW, 0, 0, outW, outH) }
        }
    }
}

/** A phone with Play Services: GoogleApiAvailability answers SUCCESS. */
@Implements(GoogleApiAvailability::class)
class ShadowGoogleApiAvailability {
    /**
     * Answers SUCCESS for every context, so tests that add this shadow run as if Play Services
     * were present.
     */
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
}
