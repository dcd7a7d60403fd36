/*
 * Wraps the stream held in a shared reference as the multipart blob field "image". The reference
 * is read when the part is invoked and must not be null then.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.BlobDataPart
import com.github.kittinunf.fuel.core.Request
import java.io.ByteArrayInputStream
import kotlin.jvm.internal.Ref

class ImageBlobPart(private val streamRef: Ref.ObjectRef<ByteArrayInputStream?>) : (Request) -> BlobDataPart {
    override fun invoke(request: Request): BlobDataPart {
        val stream = streamRef.element
        return BlobDataPart(stream!!, "image")
    }
}
