// Stand-in for the NFC reader module's callback (com.jaltezo:nfc, another artifact), as NfcScanCallback implements it.
package com.jaltezo.nfc

interface NFCDocumentReaderCallback {
    fun onError(error: Exception?)
    fun onInitialized()
    fun onMRZScanningCompleted()
    fun onScanningCompleted(extractedFields: HashMap<String, Any>)
    fun onScanningCancelled()
    fun onTimedOut()
}
