/*
 * Stands in for a gallery picker. It launches a test activity by class name and, on success,
 * returns an image chosen from a raw JSON config instead of a user pick. attachHostFragment has to
 * run first: it stores the fragment and registers the result launcher, and without it launchPicker
 * does nothing. On RESULT_OK the handler looks up an asset path by journey key, step ID and
 * attempt count. It rotates the image, re-encodes it as PNG in the cache directory, and hands it
 * to the callback through a FileProvider URI.
 */
package app.journey.nav.picker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import app.adapter.listener.mirrorRotateBitmap
import com.jaltezo.sdk.JalteZo
import com.jaltezo.sdk.data.models.StepDocument
import com.jaltezo.sdk.journey.JalteZoSDKJourneyActivity
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Scanner
import org.json.JSONObject

class GalleryMockPicker : FilePicker {
    private var hostFragment: Fragment? = null
    private var launcher: ActivityResultLauncher<Intent>? = null
    private var filePickedCallback: ((isSuccess: Boolean, file: StepDocument?, errorCode: Int?) -> Unit)? =
        null
    /**
     * Asset path of the last served image, also used as the name of the cache file.
     */
    private var imageFile: String = ""

    override fun setMimeTypes(mimeTypes: Array<String>): FilePicker {
        return this
    }

    override fun launchPicker(): FilePicker {
        launcher?.let { activityLauncher ->
            val intent = Intent()
            val className = "com.jaltezo.sdk.testing.ui.gallery.GalleryMockActivity"
            // The activity is addressed only by name, so the host build must contain it. The !!
            // throws unless attachHostFragment has set the host fragment.
            intent.setClassName(
                hostFragment?.requireActivity()?.applicationContext!!,
                className
            )
            activityLauncher.launch(intent)
        }
        return this
    }

    override fun setFilePickedCallback(callback: (isSuccess: Boolean, file: StepDocument?, errorCode: Int?) -> Unit): FilePicker {
        filePickedCallback = callback
        return this
    }

    private fun handleMockResult(
        fragment: Fragment,
        galleryPicker: GalleryMockPicker,
        result: ActivityResult
    ) {
        var fileUri: Uri? = null
        // Only RESULT_OK is handled; any other result code invokes no callback.
        when (result.resultCode) {
            Activity.RESULT_OK -> {
                // The cast fails unless the host is an JalteZoSDKJourneyActivity.
                val activity = (fragment.requireActivity() as JalteZoSDKJourneyActivity)
                val stepId =
                    activity.viewModel.currentStep?.stepId?.toString()
                var journeyDefinitionId = JalteZo.journeyDefinitionId
                var referenceNo = JalteZo.referenceNo

                // The step ID both names the config array and, as an Int, indexes attemptCounts. A
                // step with no recorded attempts uses index 0, the first listed image.
                val idx: Int = activity.viewModel.attemptCounts[stepId!!.toInt()] ?: 0
                val configStream = activity.resources.openRawResource(
                    activity.resources.getIdentifier("journey_image_config", "raw", activity.packageName)
                )
                // Read the whole config as a single token; an empty config falls back to "{}"
                val scanner = Scanner(configStream).useDelimiter("\\A")
                val json = if (scanner.hasNext()) scanner.next() else "{}"
                scanner.close()

                // A reference number is appended to the config key. Example: definition "d1" with
                // reference "r7_resume_journey" loses its last "_" segment to give "r7_resume", so
                // the key becomes "d1_r7_resume".
                if (!referenceNo.isNullOrEmpty()) {
                    if(referenceNo.contains("resume_journey")){
                        referenceNo = referenceNo.substring(0, referenceNo.lastIndexOf('_'))
                    }
                    journeyDefinitionId += "_$referenceNo"
                }

                // The key resolves in two hops: the top-level string under the journey key is
                // itself a key, whose object maps step IDs to arrays of asset paths.
                var jsonObj =
                    JSONObject(JSONObject(json).get(JSONObject(json).getString(journeyDefinitionId)).toString())

                // Takes entry idx of the step's array; an index past its end makes JSONArray.get
                // throw.
                imageFile = jsonObj.getJSONArray(stepId).get(idx).toString()
                val inputStream = fragment.requireActivity().assets.open(imageFile)

                val assetStream = ByteArrayOutputStream()
                val buffer =
                    ByteArray(inputStream.available()) // allocate a buffer to read the image data
                var bytesRead: Int
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    assetStream.write(
                        buffer,
                        0,
                        bytesRead
                    ) // write the image data to the ByteArrayOutputStream
                }

                val imageBytes = assetStream.toByteArray()
                val decodedBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                // Assets whose path contains "selfie" are rotated by -90, all others by 90, with
                // no mirroring.
                val rotatedBitmap =
                    decodedBitmap.mirrorRotateBitmap(
                        if (imageFile.contains("selfie")) -90 else 90,
                        mirrorX = false,
                        mirrorY = false
                    )
                val pngStream = ByteArrayOutputStream()
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                rotatedBitmap?.compress(Bitmap.CompressFormat.PNG, 100, pngStream)
                val updatedImageBytes = pngStream.toByteArray()
                val pngInputStream =
                    ByteArrayInputStream(updatedImageBytes)

                val downloadedFile =
                    File(
                        fragment
                            .requireActivity().cacheDir, imageFile
                    )

                // Any earlier copy with the same name is removed so the new PNG fully replaces it.
                if (downloadedFile.exists()) {
                    downloadedFile.deleteRecursively()
                }

                val fileStream = downloadedFile.outputStream()

                val copyBuffer = ByteArray(1024)
                var byteCount: Int
                while (pngInputStream.read(copyBuffer).also { byteCount = it } != -1) {
                    fileStream.write(copyBuffer, 0, byteCount)
                }
                fileStream.flush()

                fileStream.close()
                inputStream.close()
                pngStream.flush()
                pngStream.close()
                pngInputStream.close()


                // The authority is the package name plus ".fileprovider". It must match a
                // FileProvider declared by the host app that exposes the cache directory.
                fileUri = FileProvider.getUriForFile(
                    fragment.requireActivity(),
                    fragment.requireActivity().packageName + ".fileprovider",
                    downloadedFile
                )

                fileUri?.let { mockUri ->
                    val cr = fragment.requireActivity().contentResolver
                    val mimeType = cr.getType(mockUri)
                    val bytes = cr.openInputStream(mockUri)?.buffered()?.use { it.readBytes() }
                    if (bytes != null) {
                        val mediaType = mimeType ?: "image/*"
                        galleryPicker.filePickedCallback?.invoke(
                            true,
                            StepDocument(
                                null,
                                mediaType,
                                bytes,
                                mockUri
                            ),
                            null
                        )
                    } else {
                        galleryPicker.filePickedCallback?.invoke(
                            false,
                            null,
                            null
                        )
                    }
                }
            }
        }
    }

    /**
     * Must be called while the fragment can still register for results, before it is started. The
     * result lambda goes through this picker, so results reach whichever filePickedCallback is set
     * when they arrive.
     */
    override fun attachHostFragment(fragment: Fragment): GalleryMockPicker {
        hostFragment = fragment
        launcher = fragment.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { activityResult ->
            handleMockResult(fragment, this, activityResult)
        }
        return this
    }
}
