/*
 * Lets the user pick a file from the system gallery and reports it as a StepDocument through a
 * callback. attachHostFragment registers the result launcher, setMimeTypes sets the accepted
 * types, and launchPicker sends a pick intent. launchPicker does nothing until a launcher exists.
 * The result handler checks the MIME type, reads the whole file into memory, and reports success,
 * a type error or a failure.
 */
package app.journey.nav.picker

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.jaltezo.sdk.data.models.JalteZoErrorCode
import com.jaltezo.sdk.data.models.StepDocument

class ImagePicker : FilePicker {

    private var hostFragment: Fragment? = null
    /**
     * Defaults to any image type. The same array is sent as EXTRA_MIME_TYPES to filter the picker.
     */
    private var mimeTypes = arrayOf("image/*")
    private var launcher: ActivityResultLauncher<Intent>? = null
    private var filePickedCallback: ((isSuccess: Boolean, file: StepDocument?, errorCode: Int?) -> Unit)? =
        null

    override fun setMimeTypes(mimeTypes: Array<String>): FilePicker {
        this.mimeTypes = mimeTypes
        return this
    }

    override fun launchPicker(): FilePicker {
        launcher?.let { activityLauncher ->
            val intent = Intent(Intent.ACTION_PICK)  // Use ACTION_PICK for gallery
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // The broad type is set so that the EXTRA_MIME_TYPES list does the filtering.
            intent.setType("*/*")
            intent.putExtra(
                Intent.EXTRA_MIME_TYPES,
                mimeTypes
            )
            activityLauncher.launch(intent)
        }
        return this
    }

    override fun setFilePickedCallback(callback: (isSuccess: Boolean, file: StepDocument?, errorCode: Int?) -> Unit): FilePicker {
        filePickedCallback = callback
        return this
    }

    private fun handlePickResult(fragment: Fragment, galleryPicker: ImagePicker, result: ActivityResult) {
        when (result.resultCode) {
            Activity.RESULT_OK -> {
                result.data?.data?.let { fileUri ->
                    val contentResolver = fragment.requireActivity().contentResolver
                    // Example: with types ["application/pdf"], a picked "image/png" passes by its
                    // prefix, "text/plain" is rejected, and a null type passes.
                    val mimeType = contentResolver.getType(fileUri)
                    // A known type that is neither allowed nor an image is rejected; an unknown type is accepted
                    if (!galleryPicker.mimeTypes.contains(mimeType)
                        && mimeType != null
                        && !mimeType.startsWith("image/")
                    ) {
                        // The only error code passed; every other failure passes null.
                        galleryPicker.filePickedCallback?.invoke(
                            false,
                            null,
                            JalteZoErrorCode.FILE_TYPE_NOT_SUPPORTED
                        )
                        return
                    }
                    // The whole file is read into memory. A null stream reports failure with no
                    // error code.
                    val bytes = contentResolver.openInputStream(fileUri)?.buffered()?.use { it.readBytes() }
                    if (bytes != null) {
                        val mediaType = mimeType ?: "image/*"
                        galleryPicker.filePickedCallback?.invoke(
                            true,
                            StepDocument(
                                null,
                                mediaType,
                                bytes,
                                fileUri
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
                } ?: run {
                    // A success result without a data URI counts as a failure.
                    galleryPicker.filePickedCallback?.invoke(
                        false,
                        null,
                        null
                    )
                }
            }

            // Cancel reports failure. Any result code other than OK or CANCELED invokes no
            // callback.
            Activity.RESULT_CANCELED -> {
                galleryPicker.filePickedCallback?.invoke(
                    false,
                    null,
                    null
                )
            }
        }
    }

    /**
     * Register before the fragment starts. The result lambda reads this picker's callback and MIME
     * types as they are when the result is delivered.
     */
    override fun attachHostFragment(fragment: Fragment): ImagePicker {
        hostFragment = fragment
        launcher = fragment.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            handlePickResult(fragment, this, result)
        }
        return this
    }
}
