/*
 * Holds a call that lost its connection. Entering starts a 30-second state timer, plays the
 * reconnecting sound and dispatches a reconnecting event; leaving stops both the timer and the
 * sound. When the peer connection reaches connected, the call returns to the connected state. A
 * local end, an unknown end, a received end or the timer running out each move the call to
 * closing, and the local paths first send their matching request when a call id is known. Offers
 * passed in at construction or received later have their compressed SDP uncompressed through
 * callbacks.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.DirectCallImpl
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.internal.command.directcall.BaseEndPushCommand
import com.sendbird.calls.internal.command.directcall.ConnectionLostRequest
import com.sendbird.calls.internal.command.directcall.EndRequest
import com.sendbird.calls.internal.command.directcall.OfferPushCommand
import com.sendbird.calls.internal.command.directcall.UnknownEndRequest
import com.sendbird.calls.internal.util.uncompress

internal class DirectCallReconnectingState(
    val offer: OfferPushCommand?
) : DirectCallState() {
    override val stateName: String
        get() = DirectCallReconnectingState::class.java.simpleName

    init {
        // The delay is in milliseconds: 30L * 1000 = 30000, which onCreate hands to
        // startStateTimer.
        stateTimerDelay = 30L * 1000
    }

    override fun onCreate(context: DirectCallStateManager) {
        context.startStateTimer(stateTimerDelay)

        context.directCall.run {
            playSound(SendBirdCall.SoundType.RECONNECTING)
            dispatchEvent(DirectCallImpl.DirectCallEventType.RECONNECTING)
        }

        // When there is no offer or it carries no SDP, nothing is uncompressed and the state
        // simply waits for a connection, an end or the timer.
        offer?.sdp?.let { compressed ->
            uncompress(compressed, OnCreateCallback(context, this))
        }
    }

    override fun onDestroy(context: DirectCallStateManager) {
        context.stopStateTimer()
        context.directCall.stopSound(SendBirdCall.SoundType.RECONNECTING)
    }

    override fun onPeerConnectionConnected(context: DirectCallStateManager) {
        super.onPeerConnectionConnected(context)
        context.changeState(DirectCallConnectedState(true))
    }

    override fun end(context: DirectCallStateManager) {
        super.end(context)

        val call = context.directCall
        call.run {
            callId?.let { sendBaseEndRequest(EndRequest(it)) }
        }

        context.changeState(DirectCallClosingState())
    }

    override fun unknownEnd(context: DirectCallStateManager) {
        super.unknownEnd(context)

        val call = context.directCall
        call.run {
            callId?.let { sendBaseEndRequest(UnknownEndRequest(it)) }
        }

        context.changeState(DirectCallClosingState())
    }

    override fun onEndReceived(context: DirectCallStateManager, command: BaseEndPushCommand) {
        super.onEndReceived(context, command)

        context.changeState(DirectCallClosingState())
    }

    override fun onStateTimeout(context: DirectCallStateManager) {
        super.onStateTimeout(context)

        val call = context.directCall
        call.run {
            // A timeout reports a lost connection rather than a plain end. With a null callId
            // nothing is sent, but the call still closes.
            callId?.let { sendBaseEndRequest(ConnectionLostRequest(it)) }
        }

        context.changeState(DirectCallClosingState())
    }

    override fun onOfferReceived(context: DirectCallStateManager, command: OfferPushCommand) {
        super.onOfferReceived(context, command)

        command.sdp?.let { compressed ->
            uncompress(compressed, OfferReceivedCallback(context, command))
        }
    }
}
