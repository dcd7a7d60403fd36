// Stand-in for ML Kit's Latin TextRecognizerOptions (text-recognition); the stand-in recognizer has no settings.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
