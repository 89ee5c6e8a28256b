/*
 * Stand-in for the Amplitude analytics client: it sends nothing anywhere. Each event and each
 * user-property update becomes one line in the debug log (tag "analytics"), so what the app would
 * report can still be read there.
 */
package com.melnevio.analytics

import com.melnevio.data.DebugLog

object AmplitudeService {
    fun track(event: String, properties: Map<String, Any?> = emptyMap()) {
        DebugLog.log("analytics", if (properties.isEmpty()) event else "$event $properties")
    }

    fun setUserProperties(props: Map<String, Any?>) {
        DebugLog.log("analytics", "user properties $props")
    }
}
