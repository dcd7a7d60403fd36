/*
 * Requests the client config for the current journey definition and locale.
 */
package com.jaltezo.sdk

import app.jaltezo.ui.ConfigFetcher

suspend fun loadJourneyCoroutine() {
    ConfigFetcher.fetchClientConfig(
        JalteZo.journeyDefinitionId,
        JalteZo.locale,
        JalteZo.authorizationToken!!
    )
}
