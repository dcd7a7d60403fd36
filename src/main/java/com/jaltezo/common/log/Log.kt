package com.jaltezo.common.log

/**
 * The SDK's own log, written to Android's log under one tag.
 */
object Log {
    private const val TAG = "JalteZoSDK"

    /**
     * Logs the class and method that called it.
     */
    fun recordMethod() {
        val caller = Throwable().stackTrace.getOrNull(1) ?: return
        android.util.Log.d(TAG, "${caller.className}.${caller.methodName}")
    }

    fun log(throwable: Throwable) {
        android.util.Log.e(TAG, throwable.message ?: throwable.javaClass.name, throwable)
    }

    fun log(message: String) {
        android.util.Log.i(TAG, message)
    }
}
