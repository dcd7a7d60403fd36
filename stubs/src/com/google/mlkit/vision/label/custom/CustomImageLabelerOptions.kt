// Stand-in for ML Kit's CustomImageLabelerOptions (image-labeling-custom, not served), as the stand-in labeler reads it.
package com.google.mlkit.vision.label.custom

import com.google.mlkit.common.model.LocalModel

class CustomImageLabelerOptions private constructor(internal val maxResultCount: Int) {
    // The stand-in labeler runs no model: it rates the model's classes itself
    class Builder(localModel: LocalModel) {
        private var maxResultCount = 10

        fun setMaxResultCount(count: Int) = apply { maxResultCount = count }
        fun build() = CustomImageLabelerOptions(maxResultCount)
    }
}
