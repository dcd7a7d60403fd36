/*
 * A callback that clears the file picker fragment's current selection when invoked.
 */
package app.capture.quality

/**
 * Closes the file picker once the user has read why the file was refused.
 */
class RetryHandlerAction(private val fragment: FilePickerFragment) : () -> Unit {
    override fun invoke() {
        fragment.resetSelection(fragment)
    }
}
