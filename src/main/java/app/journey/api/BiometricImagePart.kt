/*
 * Wraps the stream held in a shared reference as the multipart blob field "biometricImage". The
 * reference is read only when the part is invoked, so it must be filled by then.
 */
package app.journey.api

import com.github.kittinunf.fuel.core.BlobDataPart
import com.github.kittinunf.fuel.core.Request
import java.io.ByteArrayInputStream
import kotlin.jvm.internal.Ref

class BiometricImagePart(private val streamRef: Ref.ObjectRef<ByteArrayInputStream?>) : (Request) -> BlobDataPart {
    override fun invoke(request: Request): BlobDataPart {
        val stream = streamRef.element
        return BlobDataPart(stream!!, "biometricImage")
    }
}
