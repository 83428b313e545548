/*
 * Base for the peer connection client's states. Each handler receives the client as its context
 * instead of the state keeping a reference to it. onCreate runs when a state becomes current and
 * onDestroy when it stops being current; the offer, answer and ICE handlers are called in between.
 */
package com.sendbird.calls.internal.pc.state

import com.sendbird.calls.internal.pc.PeerConnectionClient
import com.sendbird.calls.internal.util.Logger
import org.webrtc.SessionDescription

/**
 * The base handlers only log; each state overrides the ones it acts on.
 */
internal abstract class PeerConnectionState {
    /**
     * Used as the tag in every handler's log line.
     */
    abstract val stateName: String

    /**
     * Both must be given by each state, even when empty.
     */
    abstract fun onCreate(context: PeerConnectionClient)
    abstract fun onDestroy(context: PeerConnectionClient)

    open fun createOffer(context: PeerConnectionClient) {
        Logger.v("[$stateName] createOffer()")
    }

    open fun setOffer(context: PeerConnectionClient, sdp: SessionDescription) {
        Logger.v("[$stateName] setOffer()")
    }

    open fun setAnswer(context: PeerConnectionClient, sdp: SessionDescription) {
        Logger.v("[$stateName] setAnswer()")
    }

    open fun onIceConnected(context: PeerConnectionClient) {
        Logger.v("[$stateName] onIceConnected()")
    }

    open fun onIceDisconnected(context: PeerConnectionClient) {
        Logger.v("[$stateName] onIceDisconnected()")
    }

    open fun onIceFailed(context: PeerConnectionClient) {
        Logger.v("[$stateName] onIceFailed()")
    }
}
