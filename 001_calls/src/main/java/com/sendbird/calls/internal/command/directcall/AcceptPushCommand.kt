/*
 * Holds a direct-call push for an accepted call. It adds the callee's media constraints, a TURN
 * credential and a capability list to the base fields. Each of these stays null when the JSON
 * leaves it out, so readers must handle null for each.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.model.Capability
import com.sendbird.calls.internal.model.TurnCredential
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class AcceptPushCommand : DirectCallPushCommand() {
    /**
     * The callee's media, e.g. {"audio": true, "video": false}.
     */
    @SerializedName("constraints")
    val constraints: Map<String, Boolean>? = null

    @SerializedName("turn_credential")
    val turnCredential: TurnCredential? = null

    @SerializedName("capabilities")
    val capabilities: List<Capability>? = null
}
