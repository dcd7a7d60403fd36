// Stand-in for ML Kit's LocalModel (common): names a bundled model asset for the stand-in image labeler.
package com.google.mlkit.common.model

class LocalModel private constructor(internal val assetFilePath: String?) {
    class Builder {
        private var assetFilePath: String? = null

        fun setAssetFilePath(path: String) = apply { assetFilePath = path }
        fun build() = LocalModel(assetFilePath)
    }
}
