package app.capture.quality

import com.jaltezo.common.extensions.getWhiteLabelString
import com.jaltezo.sdk.R
import com.jaltezo.sdk.journey.steps.document.DocumentQuality

class LoadCallback(private val owner: DocumentCaptureFragment) :
    (DocumentQuality?) -> Unit {
    override fun invoke(quality: DocumentQuality?) {
        // Only GOOD quality clears the busy flag.
        owner.journeyViewModel.isBusy.value = (quality != DocumentQuality.GOOD)
        // NONE gets the no-ID note; every other result, GOOD and a failed rating included, gets the
        // bad-quality note.
        owner.journeyViewModel.getDocumentQualityNote().value =
            if (quality == DocumentQuality.NONE) owner.requireContext().getWhiteLabelString(
                R.string.document_confirm_no_id
            )
            else owner.requireContext().getWhiteLabelString(R.string.document_confirm_bad_quality)
    }
}
