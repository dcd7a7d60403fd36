/*
 * Reacts to an SDK initialization state by removing the registry entry keyed by the state type,
 * whatever the state is; only INITIALIZED then starts or resumes the journey with the stored
 * context.
 */
package com.jaltezo.sdk

import android.content.Context
import app.journey.nav.EventHandlerRegistry

class SdkInitializationStateListener(private val context: Context) :
    (JalteZo.SDKInitializationState) -> Unit {
    override fun invoke(state: JalteZo.SDKInitializationState) {

        when (state) {
            JalteZo.SDKInitializationState.INITIALIZED -> {
                EventHandlerRegistry.handlers.remove(JalteZo.SDKInitializationState::class)
                JalteZo.startOrResumeJourney(context)
            }

            else -> {
                EventHandlerRegistry.handlers.remove(JalteZo.SDKInitializationState::class)
            }
        }
    }

}
