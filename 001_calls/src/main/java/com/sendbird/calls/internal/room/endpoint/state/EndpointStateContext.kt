/*
 * Owns an endpoint's state machine and runs its transitions on one single-thread executor. Callers
 * post connect, close and failure handling through execute. Assigning currentState logs and
 * immediately calls the new state's onCreate, which is how states chain. After close the executor
 * shuts down and later posts are dropped.
 */
package com.sendbird.calls.internal.room.endpoint.state

import com.sendbird.calls.internal.room.RoomContext
import com.sendbird.calls.internal.room.endpoint.Endpoint
import com.sendbird.calls.internal.util.Logger
import com.sendbird.calls.internal.util.runDelayed
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class EndpointStateContext(
    val endpoint: Endpoint,
    val roomContext: RoomContext
) {

    /**
     * The first idle state comes from the initializer, so the setter does not run and its onCreate
     * is not called.
     */
    internal var currentState: EndpointState = EndpointIdleState(this)
        set(value) {
            Logger.v("[EndpointStateContext] change state ${field.stateName} >> ${value.stateName}")
            field = value
            field.onCreate()
        }

    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    internal fun isConnected(): Boolean {
        return currentState is EndpointConnectedState
    }

    internal fun connect() {
        execute { currentState.connect(isReconnecting = false) }
    }

    internal fun close(shouldDeleteEndpoint: Boolean) {
        // Every state closes into the final closing state, so the state thread ends after it.
        execute {
            currentState.close(shouldDeleteEndpoint)
            executor.shutdown()
        }
    }

    internal fun execute(runnable: Runnable) {
        if (!executor.isShutdown) {
            executor.execute(runnable)
        }
    }

    internal fun onConnectionFailed() {
        Logger.e("[EndpointStateContext] onConnectionFailed() currentState: ${currentState.stateName}")

        execute {
            // A closing state is never replaced, so a late failure cannot restart a closed
            // endpoint.
            if (currentState is EndpointClosingState) return@execute
            currentState = EndpointIdleState(this)
            endpoint.renewPeerConnectionClient()

            // Retry after the base interval plus a random jitter of up to one second
            val delay = CONNECTION_RETRY_INTERVAL + (0..1000).random()
            runDelayed(delay) {
                endpoint.onReconnecting?.invoke(endpoint)
                // Posted back to the state thread, where the idle state set above turns the
                // connect into a new offer, or the post is dropped if close shut the executor
                // meanwhile.
                execute { currentState.connect(isReconnecting = true) }
            }
        }
    }

    private companion object {
        /** Base delay before reconnecting after a connection failure. */
        private const val CONNECTION_RETRY_INTERVAL = 5_000L
    }
}
