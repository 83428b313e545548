/*
 * Runs a direct call as a state machine: the current DirectCallState object receives each event
 * and can swap itself out through changeState. Events arrive in three ways: server commands
 * through handleReceivedCommand, user and peer-connection actions queued onto a single-thread
 * executor, and one-shot callbacks from two java.util.Timer instances. All three routes call
 * doStateAction, which is synchronized on this manager, so state handlers invoked that way never
 * overlap. destroy cancels both timers and shuts down the executor, after which queued-style
 * actions are silently dropped.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.DirectCallImpl
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.SendBirdException
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.directcall.AcceptPushCommand
import com.sendbird.calls.internal.command.directcall.AcceptRequest
import com.sendbird.calls.internal.command.directcall.AcceptResponse
import com.sendbird.calls.internal.command.directcall.AnswerPushCommand
import com.sendbird.calls.internal.command.directcall.BaseEndPushCommand
import com.sendbird.calls.internal.command.directcall.BaseEndResponse
import com.sendbird.calls.internal.command.directcall.CandidatePushCommand
import com.sendbird.calls.internal.command.directcall.DialResponse
import com.sendbird.calls.internal.command.directcall.OfferPushCommand
import com.sendbird.calls.internal.command.directcall.OtherDeviceAcceptedPushCommand
import com.sendbird.calls.internal.command.directcall.RemoveCandidatesPushCommand
import com.sendbird.calls.internal.command.directcall.SignalingPushCommand
import com.sendbird.calls.internal.util.Logger
import com.sendbird.calls.internal.util.uncompress
import org.webrtc.IceCandidate
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors

internal class DirectCallStateManager(val directCall: DirectCallImpl, currentState: DirectCallState) {

    /**
     * Readable from outside but replaced only through changeState, which keeps every onCreate
     * paired with a later onDestroy.
     */
    var currentState: DirectCallState = currentState
        private set

    /**
     * Runs accept, end and peer-connection events off the caller's thread, one at a time, in
     * submission order.
     */
    private val singleThreadExecutor = Executors.newSingleThreadExecutor()
    /**
     * Kept so stopStateTimer can cancel the pending timeout; it is null when no state timer is
     * scheduled.
     */
    private var stateTimer: Timer? = null
    private var connectionTimer: Timer? = null

    fun onCreate() {
        currentState.onCreate(this)
    }

    /**
     * Compares by stateName, not by identity, so switching to another instance with the same name
     * does nothing and does not rerun onDestroy or onCreate. The old state's onDestroy runs before
     * the swap, so its cleanup still sees itself as current.
     */
    fun changeState(nextState: DirectCallState) {
        Logger.v("${tag()} changeState(). ${currentState.stateName} => ${nextState.stateName}")

        if (currentState.stateName == nextState.stateName) {
            return
        }

        currentState.onDestroy(this)
        currentState = nextState
        currentState.onCreate(this)
    }

    fun startStateTimer(delayMillis: Long) {
        Logger.v("${tag()}[${currentState.stateName}] => startStateTimer($delayMillis)")
        // Each call starts a new Timer thread that fires once after delayMillis. currentState is
        // read when the timer fires, so the timeout goes to whichever state is current then, not
        // necessarily the one that started the timer.
        stateTimer = Timer()
        stateTimer?.schedule(object : TimerTask() {
            override fun run() {
                doStateAction {
                    currentState.onStateTimeout(this@DirectCallStateManager)
                }
            }
        }, delayMillis)
    }

    fun stopStateTimer() {
        Logger.v("${tag()}[${currentState.stateName}] => stopStateTimer()")
        stateTimer?.cancel()
        stateTimer = null
    }

    fun startConnectionTimer() {
        // Converts the configured seconds to milliseconds; for example, 60 seconds gives a delay
        // of 60000.
        val delayMillis = SendBirdCall.Options.callConnectionTimeoutSec * 1000L
        Logger.v("${tag()}[${currentState.stateName}] => startConnectionTimer($delayMillis)")
        connectionTimer = Timer()
        connectionTimer?.schedule(object : TimerTask() {
            override fun run() {
                doStateAction {
                    currentState.onConnectionTimeout(this@DirectCallStateManager)
                }
            }
        }, delayMillis)
    }

    fun stopConnectionTimer() {
        Logger.v("${tag()}[${currentState.stateName}] => stopConnectionTimer()")
        connectionTimer?.cancel()
        connectionTimer = null
    }

    /**
     * Cancels both timers before stopping the executor. handleReceivedCommand does not use the
     * executor, so it still reaches the state after destroy.
     */
    fun destroy() {
        stopStateTimer()
        stopConnectionTimer()
        singleThreadExecutor.shutdown()
    }

    @JvmOverloads
    fun handleReceivedCommand(command: Command, e: SendBirdException? = null) {
        Logger.v("${tag()} handleCommand(command: $command, e: $e)")
        // Unlike accept() and end(), this runs on the caller's thread, though it still holds the
        // same lock.
        doStateAction {
            when (command) {
                is DialResponse -> {
                    currentState.onDialAckReceived(this@DirectCallStateManager, command, e)
                }
                is AcceptRequest -> {
                    // An AcceptRequest reaches the same accept handler as accept(), but
                    // synchronously instead of through the executor.
                    currentState.accept(this@DirectCallStateManager)
                }
                is AcceptResponse -> {
                    currentState.onAcceptAckReceived(this@DirectCallStateManager, command, e)
                }
                is AcceptPushCommand -> {
                    currentState.onAcceptReceived(this@DirectCallStateManager, command)
                }
                is OtherDeviceAcceptedPushCommand -> {
                    currentState.onOtherDeviceAccepted(this@DirectCallStateManager)
                }
                is BaseEndResponse -> {
                    currentState.onEndAckReceived(this@DirectCallStateManager, command, e)
                }
                is BaseEndPushCommand -> {
                    currentState.onEndReceived(this@DirectCallStateManager, command)
                }
                is SignalingPushCommand -> {
                    when (command) {
                        is OfferPushCommand -> {
                            val id = command.peerConnectionId
                            val sdp = command.sdp
                            // If the peer connection id or the SDP is missing, the raw command
                            // goes to the state. Otherwise the SDP is uncompressed first, and the
                            // state handler runs inside uncompress's callback with the id and the
                            // plain SDP.
                            if (id == null || sdp == null) {
                                currentState.onOfferReceived(this@DirectCallStateManager, command)
                            } else {
                                uncompress(sdp) { uncompressedSdp ->
                                    currentState.onOfferReceived(this@DirectCallStateManager, id, uncompressedSdp)
                                }
                            }
                        }
                        is AnswerPushCommand -> {
                            val id = command.peerConnectionId
                            val sdp = command.sdp
                            if (id == null || sdp == null) {
                                currentState.onAnswerReceived(this@DirectCallStateManager, command)
                            } else {
                                uncompress(sdp) { uncompressedSdp ->
                                    currentState.onAnswerReceived(this@DirectCallStateManager, id, uncompressedSdp)
                                }
                            }
                        }
                        is CandidatePushCommand -> {
                            // Candidates skip the state machine and go straight to the call
                            // object, so they are applied whatever the current state is. A null
                            // candidate is ignored.
                            val candidate = command.candidate
                            if (candidate != null) {
                                val iceCandidate = IceCandidate(
                                    candidate.sdpMid,
                                    candidate.sdpMLineIndex,
                                    candidate.sdp
                                )
                                directCall.addRemoteIceCandidate(iceCandidate, command.peerConnectionId)
                            }
                        }
                        is RemoveCandidatesPushCommand -> {
                            val candidateList = command.candidates
                            // A null or empty list is skipped. Each entry is mapped
                            // field-for-field like a single candidate and passed as one array.
                            if (!candidateList.isNullOrEmpty()) {
                                val iceCandidates = candidateList.map {
                                    IceCandidate(
                                        it.sdpMid,
                                        it.sdpMLineIndex,
                                        it.sdp
                                    )
                                }
                                directCall.removeRemoteIceCandidates(iceCandidates.toTypedArray(), command.peerConnectionId)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The action is queued and then takes the doStateAction lock, so it cannot interleave with
     * command handling or timer callbacks.
     */
    fun accept() = runOnSingleThreadExecutor {
        doStateAction {
            currentState.accept(this@DirectCallStateManager)
        }
    }

    fun end() = runOnSingleThreadExecutor {
        doStateAction {
            currentState.end(this@DirectCallStateManager)
        }
    }

    fun unknownEnd() = runOnSingleThreadExecutor {
        doStateAction {
            currentState.unknownEnd(this@DirectCallStateManager)
        }
    }

    fun onPeerConnectionConnected() = runOnSingleThreadExecutor {
        doStateAction {
            currentState.onPeerConnectionConnected(this@DirectCallStateManager)
        }
    }

    fun onPeerConnectionReconnecting() = runOnSingleThreadExecutor {
        doStateAction {
            currentState.onPeerConnectionReconnecting(this@DirectCallStateManager)
        }
    }

    fun onPeerConnectionClosed() = runOnSingleThreadExecutor {
        doStateAction {
            currentState.onPeerConnectionClosed(this@DirectCallStateManager)
        }
    }

    /**
     * The monitor is this manager instance and is reentrant, so a handler that reaches another
     * synchronized entry point on the same thread does not deadlock.
     */
    @Synchronized
    private fun doStateAction(runnable: Runnable) {
        runnable.run()
    }

    private fun runOnSingleThreadExecutor(runnable: Runnable) {
        // Once destroy has shut the executor down, new actions are skipped instead of being
        // submitted.
        if (!singleThreadExecutor.isShutdown) {
            singleThreadExecutor.execute(runnable)
        }
    }

    private fun tag(): String {
        // The prefix marks each log line with this device's role, taken from directCall.amICallee.
        return if (directCall.amICallee) {
            "[DirectCallStateManager][Callee]"
        } else {
            "[DirectCallStateManager][Caller]"
        }
    }
}
