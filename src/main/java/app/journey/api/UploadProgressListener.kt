/*
 * Turns upload byte counts into a whole-number percentage and posts it to the LiveData as an
 * InProgress status.
 */
package app.journey.api

import androidx.lifecycle.MutableLiveData
import com.jaltezo.sdk.data.models.UploadVideoStatus

class UploadProgressListener(private val liveData: MutableLiveData<UploadVideoStatus>) :
    Function2<Long, Long, Unit> {
    override fun invoke(bytesWritten: Long, totalBytesWritten: Long) {
        // For example, 250 of 1000 bytes gives 0.25, which becomes 25 after scaling and
        // truncation.
        val progressValue = bytesWritten.toFloat() / totalBytesWritten.toFloat()
        liveData.postValue(UploadVideoStatus.InProgress((progressValue * 100).toInt()))
    }
}
