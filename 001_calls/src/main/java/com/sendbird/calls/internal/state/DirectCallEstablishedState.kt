/*
 * Negotiates the session between call setup and connection. On entry it starts the connection
 * timer and dispatches ESTABLISHED. The initiator then creates an offer, while the other side
 * applies the offer it was built with, if any. Offers and answers that arrive later are
 * decompressed and set as remote descriptions. Two flags record whether either was received, and
 * onConnectionTimeout uses them to choose the timeout reason. A connected peer connection moves to
 * DirectCallConnectedState, and any end moves to DirectCallClosingState.
 */
package com.sendbird.calls.internal.state

import com.sendbird.calls.DirectCallImpl
import com.sendbird.calls.internal.command.directcall.AnswerPushCommand
import com.sendbird.calls.internal.command.directcall.BaseEndPushCommand
import com.sendbird.calls.internal.command.directcall.EndRequest
import com.sendbird.calls.internal.command.directcall.OfferPushCommand
import com.sendbird.calls.internal.command.directcall.TimeoutRequest
import com.sendbird.calls.internal.command.directcall.UnknownEndRequest
import com.sendbird.calls.internal.util.uncompress
import org.webrtc.SessionDescription

/**
 * isInitiator is true when the dialing state builds this state and false when the accepting state
 * does. offer is non-null only if the accepting state got the offer before its acknowledgement.
 */
internal class DirectCallEstablishedState(
    private val isInitiator: Boolean,
    private val offer: OfferPushCommand?
) : DirectCallState() {
    override val stateName: String = DirectCallEstablishedState::class.java.simpleName
    /**
     * This starts true as soon as an offer was passed in, even before its SDP is decompressed.
     */
    private var isOfferReceived: Boolean = offer != null
    /**
     * Set on any answer push, even one whose SDP is missing or fails to decompress.
     */
    private var isAnswerReceived: Boolean = false

    override fun onCreate(context: DirectCallStateManager) {
        context.startConnectionTimer()
        context.directCall.dispatchEvent(DirectCallImpl.DirectCallEventType.ESTABLISHED)

        if (isInitiator) {
            context.directCall.createOffer(false)
        } else {
            // With a null offer nothing is applied. The offer must then come through
            // onOfferReceived.
            handleReceivedOffer(context.directCall, offer)
        }
    }

    override fun onDestroy(context: DirectCallStateManager) {
        // do nothing
    }

    override fun onOfferReceived(context: DirectCallStateManager, command: OfferPushCommand) {
        super.onOfferReceived(context, command)
        handleReceivedOffer(context.directCall, command)
    }

    override fun onAnswerReceived(context: DirectCallStateManager, command: AnswerPushCommand) {
        super.onAnswerReceived(context, command)
        isAnswerReceived = true

        val call = context.directCall
        // The start time is stamped before the SDP is checked, so an answer with unusable SDP
        // still updates it.
        call.updateStartedAt()
        // A null sdp field skips the block. A null decompressed result returns from the lambda
        // without setting a remote description.
        command.sdp?.uncompress { sdp ->
            if (sdp == null) {
                return@uncompress
            }

            call.setRemoteDescription(
                SessionDescription.Type.ANSWER,
                sdp,
                command.peerConnectionId
            )
        }
    }

    override fun onPeerConnectionConnected(context: DirectCallStateManager) {
        super.onPeerConnectionConnected(context)
        // Reaching the connected state from here always counts as a first connection, hence false.
        context.changeState(DirectCallConnectedState(false))
    }

    override fun end(context: DirectCallStateManager) {
        super.end(context)

        context.directCall.callId?.let { callId ->
            context.directCall.sendBaseEndRequest(
                EndRequest(callId)
            )
        }

        context.changeState(DirectCallClosingState())
    }

    override fun unknownEnd(context: DirectCallStateManager) {
        super.unknownEnd(context)

        context.directCall.callId?.let { callId ->
            context.directCall.sendBaseEndRequest(
                UnknownEndRequest(callId)
            )
        }

        context.changeState(DirectCallClosingState())
    }

    override fun onConnectionTimeout(context: DirectCallStateManager) {
        super.onConnectionTimeout(context)

        // For example, a caller with no offer or answer reports ANSWER_NOT_RECEIVED and a callee
        // reports OFFER_NOT_RECEIVED. Once either flag is set, the reason is WEBRTC_NOT_CONNECTED,
        // which is always the case for a callee built with an offer.
        context.directCall.callId?.let { callId ->
            context.directCall.sendBaseEndRequest(
                when {
                    !isOfferReceived && !isAnswerReceived -> TimeoutRequest(
                        callId,
                        if (isInitiator) TimeoutRequest.Reason.ANSWER_NOT_RECEIVED
                        else TimeoutRequest.Reason.OFFER_NOT_RECEIVED
                    )
                    else -> TimeoutRequest(callId, TimeoutRequest.Reason.WEBRTC_NOT_CONNECTED)
                }
            )
        }

        context.changeState(DirectCallClosingState())
    }

    override fun onEndReceived(context: DirectCallStateManager, command: BaseEndPushCommand) {
        super.onEndReceived(context, command)
        context.changeState(DirectCallClosingState())
    }

    /**
     * Both onCreate and onOfferReceived use this. A null offer or sdp does nothing, and
     * isOfferReceived is set only after the SDP decompresses to a non-null value.
     */
    private fun handleReceivedOffer(call: DirectCallImpl, offer: OfferPushCommand?) {
        offer?.sdp?.uncompress { sdp ->
            if (sdp == null) {
                return@uncompress
            }

            isOfferReceived = true

            call.updateStartedAt()
            call.setRemoteDescription(
                SessionDescription.Type.OFFER,
                sdp,
                offer.peerConnectionId
            )
        }
    }
}
