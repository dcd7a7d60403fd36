/*
 * Carries a step's document bytes, MIME type, optional image and Uri, and derives a bitmap when
 * asked.
 */
package com.jaltezo.sdk.data.models

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.annotation.Keep

@Keep
data class StepDocument(
    val image: Bitmap?,
    val mimeType: String,
    val byteArray: ByteArray,
    val uri: Uri? = null
){
    val bitmap : Bitmap?
    get() {
        // A PDF always yields null; otherwise the given image is used, or else the bytes are
        // decoded again on every read.
        return if (mimeType == "application/pdf"){
            null
        }else{
            image ?: BitmapFactory.decodeByteArray(byteArray,0,byteArray.size)
        }
    }

    override fun toString(): String {
        return "mimeType = $mimeType, Uri = $uri"
    }
}
