/*
 * Push that hands the client a new TURN credential; the credential is null when the JSON omits it.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.model.TurnCredential
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class TurnChangedPushCommand : DirectCallPushCommand() {
    @SerializedName("turn_credential")
    val turnCredential: TurnCredential? = null
}
