/*
 * Starting state of an endpoint: connect moves to an offering state and close to a closing state,
 * and each assignment runs the new state's onCreate at once through the context's setter.
 */
package com.sendbird.calls.internal.room.endpoint.state

internal class EndpointIdleState(
    private val context: EndpointStateContext
) : EndpointState {

    override val stateName: String = EndpointIdleState::class.java.simpleName

    override fun connect(isReconnecting: Boolean) {
        super.connect(isReconnecting)
        context.currentState = EndpointOfferingState(context, isReconnecting)
    }

    override fun close(shouldDeleteEndpoint: Boolean) {
        super.close(shouldDeleteEndpoint)
        context.currentState = EndpointClosingState(context, shouldDeleteEndpoint)
    }

    override fun onCreate() {
        super.onCreate()
    }
}
