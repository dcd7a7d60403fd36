/*
 * Checks the white-label config for the current journey and, on a 404, reports an invalid flow id,
 * clears the caller's continue flag and cancels the scope. Otherwise, when the intro is not
 * skipped and the mode is AUTO, it fetches the journey definition and stores its steps, printing
 * any exception from that fetch.
 */
package com.jaltezo.sdk

import app.jaltezo.ui.JourneyDefinitionFetcher
import app.jaltezo.ui.WhiteLabelFetcher
import com.jaltezo.common.WhiteLabel
import com.jaltezo.sdk.data.models.JalteZoErrorCode
import com.jaltezo.sdk.data.models.JalteZoSDKError
import com.jaltezo.sdk.journey.common.JourneyMode
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

suspend fun CoroutineScope.fetchJourneyDefinitionCoroutine(shouldContinue: Ref.BooleanRef) {
    // Throws if no token is set; a null result gives a null status, which is not 404.
    val statusCode = WhiteLabelFetcher.fetchWhiteLabelConfig(
        JalteZo.journeyDefinitionId,
        JalteZo.locale,
        JalteZo.authorizationToken!!
    )?.statusCode

    // cancel() does not return from this function, so it returns right after.
    if (statusCode == 404) {
        JalteZo.journeyCallback?.onError(
            JalteZoSDKError(
                JalteZoErrorCode.INVALID_FLOW_ID,
                "Flow id is invalid"
            )
        )
        shouldContinue.element = false
        cancel()
        return
    }

    if (WhiteLabel.skipIntroScreen == true) {
        return
    }

    if (JalteZo.journeyMode != JourneyMode.AUTO) {
        return
    }
    try {
        val schema = JourneyDefinitionFetcher.fetchJourneyDefinition(
            JalteZo.journeyDefinitionId,
            JalteZo.authorizationToken!!
        )
        JalteZo.journeyDefinitionSteps = schema?.steps
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
