package com.jaltezo.common.log

/**
 * Writes a debug trace line under the given tag.
 */
fun TraceLog(tag: String, message: String) {
    android.util.Log.d(tag, message)
}
