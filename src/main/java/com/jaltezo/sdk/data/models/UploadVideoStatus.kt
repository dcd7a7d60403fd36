/*
 * Only InProgress carries data, so the other three are single objects and can be compared with ==.
 */
package com.jaltezo.sdk.data.models

/**
 * State of a recording upload; InProgress carries the percent sent.
 */
sealed class UploadVideoStatus {
    object Started : UploadVideoStatus()
    class InProgress(val progress: Int) : UploadVideoStatus()
    object Finished : UploadVideoStatus()
    object Failed : UploadVideoStatus()
}
