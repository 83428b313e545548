/*
 * Contract for endpoint states: a name used in logs plus onCreate, connect and close hooks whose
 * defaults only log, for states to override.
 */
package com.sendbird.calls.internal.room.endpoint.state

import com.sendbird.calls.internal.util.Logger

internal interface EndpointState {

    val stateName: String

    fun onCreate() {
        Logger.v("[$stateName] onCreate()")
    }

    fun connect(isReconnecting: Boolean) {
        Logger.v("[$stateName] connect(isReconnecting: $isReconnecting)")
    }

    fun close(shouldDeleteEndpoint: Boolean) {
        Logger.v("[$stateName] close(shouldDeleteEndpoint: $shouldDeleteEndpoint)")
    }
}
