/*
 * Turns the white-label response body into JalteZoSDKWhiteLabelData by handing the reader to Gson
 * with a TypeToken; WhiteLabel.initialize passes it to Fuel alongside ResponseHandler.
 */
package com.jaltezo.common

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jaltezo.common.data.models.JalteZoSDKWhiteLabelData
import java.io.Reader

class WhiteLabelDeserializer(private val gson: Gson) :
  ResponseDeserializable<JalteZoSDKWhiteLabelData> {
  override fun deserialize(reader: Reader): JalteZoSDKWhiteLabelData? {
    return gson.fromJson(reader, WhiteLabelDataType().type)
  }

  private class WhiteLabelDataType : TypeToken<JalteZoSDKWhiteLabelData>()
}
