package app.ui.selfie

/**
 * Releases the selfie bitmaps held by the capture and journey view models.
 */
class RecycleBitmapsAction(private val selfieViewModel: SelfieCaptureViewModel) : (Boolean) -> Unit {

    /**
     * Recycles the captured selfie bitmap and the journey's bitmap.
     */
    override fun invoke(value: Boolean) {
        selfieViewModel.capturedBitmap?.recycle()
        // Cleared after recycling so later reads get null rather than a recycled bitmap.
        selfieViewModel.capturedBitmap = null
        selfieViewModel.journeyViewModel.bitmap.value?.recycle()
    }
}
