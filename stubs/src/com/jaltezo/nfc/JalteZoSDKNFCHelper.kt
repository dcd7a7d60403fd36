// Stand-in for the NFC chip reader module (com.jaltezo:nfc, another artifact, and the reader device): reads the
// document a run holds to it and answers through NFCDocumentReaderCallback on the main thread.
package com.jaltezo.nfc

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler

/** A document held to the reader: its MRZ (lines split by '\n') and what its chip and page show. */
class NFCDocument(val mrz: String, val portrait: Bitmap?, val documentImage: Bitmap?)

/**
 * A scan initialises, then waits for a document (present()) up to TIMEOUT_MS, or for the user to leave
 * (cancel()). The MRZ is the chip's access key: a TD3 (2x44) or TD1 (3x30) MRZ whose document number,
 * birth date and expiry check digits hold opens the chip, anything else is an error.
 */
object JalteZoSDKNFCHelper {
    const val TIMEOUT_MS = 60_000L

    private var handler: Handler? = null
    private var callback: NFCDocumentReaderCallback? = null
    private var presented: NFCDocument? = null
    private val timeout = Runnable { finish { onTimedOut() } }

    fun scanNFCDocument(context: Context, callback: NFCDocumentReaderCallback) {
        handler?.removeCallbacks(timeout)
        this.callback = callback
        handler = Handler(context.mainLooper).apply {
            post { callback.onInitialized() }
            postDelayed(timeout, TIMEOUT_MS)
        }
        presented?.let { present(it) }
    }

    /** The user holds a document to the reader; it is read by the running scan, or by the next one. */
    fun present(document: NFCDocument) {
        val handler = handler ?: return run { presented = document }
        presented = null
        handler.post {
            val fields = try {
                read(document.mrz)
            } catch (e: IllegalArgumentException) {
                return@post finish { onError(e) }
            }
            callback?.onMRZScanningCompleted()
            document.portrait?.let { fields["portrait"] = it }
            document.documentImage?.let { fields["Document image"] = it }
            finish { onScanningCompleted(fields) }
        }
    }

    /** The user leaves the reader's screen. */
    fun cancel() {
        handler?.post { finish { onScanningCancelled() } }
    }

    private fun finish(answer: NFCDocumentReaderCallback.() -> Unit) {
        val callback = callback ?: return
        handler?.removeCallbacks(timeout)
        handler = null
        this.callback = null
        callback.answer()
    }

    private fun read(mrz: String): HashMap<String, Any> {
        val lines = mrz.trim().lines().map { it.trim() }
        val td3 = lines.size == 2 && lines.all { it.length == 44 }
        require(td3 || lines.size == 3 && lines.all { it.length == 30 }) { "Unsupported MRZ" }
        fun at(line: Int, from: Int, length: Int) = lines[line].substring(from, from + length)
        // A field followed by its check digit (ICAO 9303: weights 7, 3, 1; '<' counts 0, A..Z 10..35)
        fun checked(line: Int, from: Int, length: Int): String {
            val value = at(line, from, length)
            val sum = value.withIndex().sumOf { (i, c) ->
                listOf(7, 3, 1)[i % 3] * when (c) {
                    in '0'..'9' -> c - '0'
                    in 'A'..'Z' -> c - 'A' + 10
                    else -> 0
                }
            }
            require(lines[line][from + length] == '0' + sum % 10) { "Chip access denied: MRZ check digit" }
            return value.trimEnd('<')
        }
        val names = (if (td3) lines[0].substring(5) else lines[2]).trimEnd('<').split("<<")
        return hashMapOf(
            "Machine Readable Zone" to lines.joinToString("\n"),
            "Document Number" to if (td3) checked(1, 0, 9) else checked(0, 5, 9),
            "Date of Birth" to if (td3) checked(1, 13, 6) else checked(1, 0, 6),
            "Date of Expiry" to if (td3) checked(1, 21, 6) else checked(1, 8, 6),
            "Sex" to if (td3) at(1, 20, 1) else at(1, 7, 1),
            "Nationality" to if (td3) at(1, 10, 3) else at(1, 15, 3),
            "Issuing State" to at(0, 2, 3),
            "Surname" to names[0].replace('<', ' '),
            "Given Names" to names.getOrElse(1) { "" }.replace('<', ' ')
        )
    }
}
