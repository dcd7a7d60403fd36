/*
 * Holds the face photo and extracted fields from an NFC read, and writes them to a Parcel and
 * reads them back so the result can pass between Android components.
 */
package com.jaltezo.sdk.data.models

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

data class NFCResult(
    val facePhoto: Bitmap?,
    val extractedFields: HashMap<String, FieldValue>?
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(NFCResult::class.java.classLoader),
        if (parcel.readInt() == 0){
         null
        }else{
            val count = parcel.readInt()
            val hashMap = HashMap<String, FieldValue>(count)
            repeat(count) {
                val key = parcel.readString()
                val value = parcelableCreator<FieldValue>().createFromParcel(parcel)
                // Keys come from writeString of non-null map keys, so the !! holds for parcels
                // this class wrote.
                hashMap[key!!] = value
            }
            hashMap
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(facePhoto, flags)
        if (extractedFields == null){
            parcel.writeInt(0)

        }else{
            parcel.writeInt(1)
            parcel.writeInt(extractedFields.size)
            extractedFields.forEach {
                parcel.writeString(it.key)
                // Each value writes itself inline with no type header, which matches the
                // parcelableCreator read in the constructor.
                it.value.writeToParcel(parcel, flags)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<NFCResult> {
        override fun createFromParcel(parcel: Parcel): NFCResult {
            return NFCResult(parcel)

        }

        override fun newArray(size: Int): Array<NFCResult?> {
            return arrayOfNulls(size)
        }
    }
}
