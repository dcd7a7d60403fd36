/*
 * Plays a locally stored video for the current journey step in a full-screen dialog, mirrored
 * horizontally and sized to the screen width. The file path comes from the journey id and the
 * shared view model's current step. The player is created in onViewCreated but only gets its
 * source once the texture view's surface is available. A tap on the video toggles play and pause,
 * and the ivPlay icon is shown whenever playback is paused, stopped or finished.
 */
package app.errorfeedback.ui

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Surface
import android.view.TextureView
import android.view.View
import androidx.fragment.app.activityViewModels
import app.jaltezo.ui.BindingDialogFragment
import app.journey.JourneyViewModel
import com.jaltezo.common.JalteZoSDKUtils
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.R
import com.jaltezo.sdk.databinding.FragmentJaltezoSdkVideoPlayerBinding
import java.io.File

internal class VideoPlayerFragment :
    BindingDialogFragment<FragmentJaltezoSdkVideoPlayerBinding>(
        inflateMethod = FragmentJaltezoSdkVideoPlayerBinding::inflate
    ) {
    /**
     * Scoped to the hosting activity, so it is the same JourneyViewModel instance the rest of the
     * journey uses, and it supplies currentStep.
     */
    private val viewModel by activityViewModels<JourneyViewModel>()

    /**
     * Named from the journey id and current step id, e.g. journey "j1", step "s3" gives
     * jaltezo_videos/j1_s3.mp4; a null step id becomes the text "null". Lazy, so the view model is
     * read only on first use.
     */
    private val videoFile by lazy {
        val videoName =
            "${JalteZo.journeyInfo.journeyId}_${viewModel.currentStep?.stepId}"

        File(requireActivity().filesDir, "jaltezo_videos/$videoName.mp4")
    }

    /**
     * Null until onViewCreated; every use goes through ?. so calls before creation or after
     * onDestroy do nothing.
     */
    private var player: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set in onCreate, before the dialog is built, for it to take effect.
        setStyle(STYLE_NORMAL, R.style.fullScreenDialog)
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Releasing frees the decoder, and nulling the field turns later calls such as pause
            // in onStop into no-ops.
            player?.release()
            player = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.viewModel = viewModel

        player = MediaPlayer()


        // When this returns null, the texture view keeps its layout size from the XML.
        val size = JalteZoSDKUtils.getVideoDimension(videoFile.canonicalPath)

        // Fit the texture view to the screen width, keeping the video's aspect ratio
        size?.let {
            val displayMetrics = DisplayMetrics()
            activity?.let { activity ->
                activity.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
            }
            val width = displayMetrics.widthPixels
            binding.textureView.layoutParams = binding.textureView.layoutParams.apply {
                this.width = width
                // For example, a 1080 px wide screen and a 720x1280 video give a height of 1080 /
                // 720 * 1280 = 1920 px.
                this.height =
                    ((width.toFloat() / size.width.toFloat()) * size.height.toFloat()).toInt()
            }
        }

        binding.back.setOnClickListener(this::onBackClicked)
        binding.textureView.apply {
            // Mirror the video horizontally
            scaleX = -1f
            surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                    try {
                        // If the file is missing, the player gets no data source and nothing
                        // plays.
                        if (videoFile.exists()){
                            player?.setDataSource(videoFile.canonicalPath)
                            player?.setSurface(Surface(surface))
                            // prepare is synchronous and must finish before start; the data source
                            // and surface are set first so the prepared player renders to this
                            // surface.
                            player?.prepare()
                            player?.start()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onSurfaceTextureSizeChanged(
                    surface: SurfaceTexture,
                    width: Int,
                    height: Int
                ) {
                }

                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                    player?.release()
                    // Returning true lets the TextureView release the SurfaceTexture itself.
                    return true
                }

                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
            }
        }

        // When playback ends, the play icon is shown again so a tap can restart it.
        player?.setOnCompletionListener(this::onPlaybackCompleted)
        player?.setScreenOnWhilePlaying(true)
        binding.textureView.setOnClickListener(this::onPlayPauseClicked)
    }

    override fun onStop() {
        super.onStop()
        try {
            // The play icon is shown so that, on return, playback resumes only after a tap.
            player?.pause()
            binding.ivPlay.visibility = View.VISIBLE
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onBackClicked(view: View) {
        dismiss()
    }

    private fun onPlayPauseClicked(view: View) {
        try {
            // ivPlay is visible exactly when paused, so the icon follows the player's state.
            if (player?.isPlaying == true) {
                player?.pause()
                binding.ivPlay.visibility = View.VISIBLE
            } else {
                player?.start()
                binding.ivPlay.visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onPlaybackCompleted(player: MediaPlayer) {
        binding.ivPlay.visibility = View.VISIBLE
    }
}
