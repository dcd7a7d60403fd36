/*
 * Robolectric shadow that makes Arguments.createMap() return a pure-Java JavaOnlyMap, so event
 * payloads can be built without React Native's native library.
 */
package com.bravero

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The RN host's part on the JVM: Arguments.createMap() needs React Native's native library; hand out the pure-Java map. */
@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()
    }
}
