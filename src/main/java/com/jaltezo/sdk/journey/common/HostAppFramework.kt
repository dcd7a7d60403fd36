/*
 * Names each host app framework the SDK can run under, with the string reported for it.
 */
package com.jaltezo.sdk.journey.common

/**
 * Framework of the host app; meta is the value sent as host_app_framework.
 */
enum class HostAppFramework(val meta: String) {
    ReactNative("react-native"),
    Flutter("flutter"),
    NativeAndroid("native-android")
}
