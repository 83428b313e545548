/*
 * Holds a deserialized signaling payload for a direct call: call and client ids, the user's role,
 * a raw JSON array of signal commands and a call snapshot. Reading commands parses that array into
 * Command objects every time. acceptResponse and declineResponse each read commands and return the
 * first response of their type, so every read repeats the full parse, and so does toString.
 */
package com.sendbird.calls.internal.model

import com.sendbird.calls.DirectCallUserRole
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.CommandFactory
import com.sendbird.calls.internal.command.directcall.AcceptResponse
import com.sendbird.calls.internal.command.directcall.DeclineResponse
import com.sendbird.calls.shadow.com.google.gson.JsonArray
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class CommandList {

    @SerializedName("call_id")
    val callId = ""

    @SerializedName("caller_client_id")
    val callerClientId = ""

    @SerializedName("callee_client_id")
    val calleeClientId = ""

    @SerializedName("user_role")
    var userRole: DirectCallUserRole? = null
        private set

    /**
     * The raw signal entries stay as JSON and become commands only when commands is read.
     */
    @SerializedName("signal_seq")
    var commandsAsJson: JsonArray? = null
        private set

    @SerializedName("signal_snapshot")
    var snapshot: DirectCallSnapshot? = null
        private set

    val commands: List<Command>
        get() {
            val result = mutableListOf<Command>()
            // Elements the factory cannot map come back null and are dropped. If any element
            // throws, for example one that is not a JSON object, parsing stops and the commands
            // gathered before it are returned.
            try {
                commandsAsJson?.forEach {
                    CommandFactory.parseDirectCallPushCommand(it.asJsonObject)
                        ?.let { command -> result.add(command) }
                }
            } catch (e: Exception) {
            }
            return result
        }

    val acceptResponse: AcceptResponse?
        get() {
            commands.forEach {
                if (it is AcceptResponse) {
                    return it
                }
            }
            return null
        }

    val declineResponse: DeclineResponse?
        get() {
            commands.forEach {
                if (it is DeclineResponse) {
                    return it
                }
            }
            return null
        }

    override fun toString(): String {
        return "CommandList[" +
                "callId: $callId, " +
                "callerClientId: $callerClientId, " +
                "calleeClientId: $calleeClientId, " +
                "userRole: $userRole, " +
                "Commands: ${commands}" +
                "]"
    }
}
