/*
 * Turns JSON text from the server into Command objects through one shared Gson. parseApiCommand
 * handles replies to API requests, and parsePushCommand handles pushed messages, sending them by
 * call_type to room or direct-call parsing. Both entry points first go through parseJson. Any
 * exception in parsing is caught and becomes null, so callers must treat null as a malformed or
 * unrecognised message. Before a direct-call or room message is deserialised, its envelope fields
 * are copied into its payload, and the class is chosen from its cmd and type strings.
 */
package com.sendbird.calls.internal.command

import com.sendbird.calls.internal.command.directcall.AcceptPushCommand
import com.sendbird.calls.internal.command.directcall.AcceptResponse
import com.sendbird.calls.internal.command.directcall.AliveResponse
import com.sendbird.calls.internal.command.directcall.AnswerPushCommand
import com.sendbird.calls.internal.command.directcall.AudioStatusPushCommand
import com.sendbird.calls.internal.command.directcall.CancelPushCommand
import com.sendbird.calls.internal.command.directcall.CancelResponse
import com.sendbird.calls.internal.command.directcall.CandidatePushCommand
import com.sendbird.calls.internal.command.directcall.ConnectionLostPushCommand
import com.sendbird.calls.internal.command.directcall.ConnectionLostResponse
import com.sendbird.calls.internal.command.directcall.DeclinePushCommand
import com.sendbird.calls.internal.command.directcall.DeclineResponse
import com.sendbird.calls.internal.command.directcall.DeleteCustomItemsPushCommand
import com.sendbird.calls.internal.command.directcall.DialPushCommand
import com.sendbird.calls.internal.command.directcall.DialReceivedPushCommand
import com.sendbird.calls.internal.command.directcall.DialResponse
import com.sendbird.calls.internal.command.directcall.EndPushCommand
import com.sendbird.calls.internal.command.directcall.EndResponse
import com.sendbird.calls.internal.command.directcall.HoldPushCommand
import com.sendbird.calls.internal.command.directcall.HoldResponse
import com.sendbird.calls.internal.command.directcall.NoAnswerPushCommand
import com.sendbird.calls.internal.command.directcall.NoAnswerResponse
import com.sendbird.calls.internal.command.directcall.OfferPushCommand
import com.sendbird.calls.internal.command.directcall.OtherDeviceAcceptedPushCommand
import com.sendbird.calls.internal.command.directcall.RecordingStatusPushCommand
import com.sendbird.calls.internal.command.directcall.RemoveCandidatesPushCommand
import com.sendbird.calls.internal.command.directcall.TimeoutPushCommand
import com.sendbird.calls.internal.command.directcall.TimeoutResponse
import com.sendbird.calls.internal.command.directcall.TurnChangedPushCommand
import com.sendbird.calls.internal.command.directcall.UnknownEndPushCommand
import com.sendbird.calls.internal.command.directcall.UnknownEndResponse
import com.sendbird.calls.internal.command.directcall.UpdateCustomItemsPushCommand
import com.sendbird.calls.internal.command.directcall.VideoStatusPushCommand
import com.sendbird.calls.internal.command.room.RoomDeleteCustomItemsPushCommand
import com.sendbird.calls.internal.command.room.RoomUpdateCustomItemsPushCommand
import com.sendbird.calls.internal.command.room.event.ParticipantAudioStatusChangedPushCommand
import com.sendbird.calls.internal.command.room.event.ParticipantConnectedPushCommand
import com.sendbird.calls.internal.command.room.event.ParticipantDisconnectedPushCommand
import com.sendbird.calls.internal.command.room.event.ParticipantEnteredPushCommand
import com.sendbird.calls.internal.command.room.event.ParticipantExitedPushCommand
import com.sendbird.calls.internal.command.room.event.ParticipantVideoStatusChangedPushCommand
import com.sendbird.calls.internal.command.room.event.RoomDeletedPushCommand
import com.sendbird.calls.internal.util.addNullable
import com.sendbird.calls.shadow.com.google.gson.Gson
import com.sendbird.calls.shadow.com.google.gson.JsonObject
import com.sendbird.calls.shadow.com.google.gson.JsonParser

class CommandFactory {

    companion object {

        /**
         * One Gson instance serves all parsing here and also serialises request payloads such as
         * AuthenticateRequest's body. Gson instances are thread-safe, so sharing it is fine.
         */
        internal val gson: Gson = Gson()

        /**
         * Returns null and prints the stack trace when the text is not valid JSON or its top level
         * is not an object. For example, "[1]" or "42" makes asJsonObject throw, so callers stop
         * early.
         */
        private fun parseJson(json: String): JsonObject? {
            return try {
                JsonParser.parseString(json).asJsonObject
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        /**
         * The branch order matters. An error body wins even if it also has cmd. Any body with cmd
         * is parsed as a direct-call command whatever the request was. The request's response
         * class is used only after both of these fail.
         */
        internal fun parseApiCommand(request: Request?, json: String): Command? {
            val jsonObject = parseJson(json) ?: return null

            return try {
                when {
                    // A string error field counts as true only when it reads "true", and any other
                    // string falls through to the next branches. An object or array there throws,
                    // and the catch returns null.
                    jsonObject.has("error") && jsonObject.get("error").asBoolean ->
                        gson.fromJson(jsonObject, ErrorResponse::class.java)
                    // Replies that come wrapped in the command envelope go through the same
                    // parsing as pushes, so ack types such as DialResponse are produced on this
                    // path.
                    jsonObject.has("cmd") ->
                        parseDirectCallPushCommand(jsonObject)
                    // Deserialises from the raw string into the request's declared class. A null
                    // or non-Respondable request yields null; a class that is not an ApiResponse
                    // fails the cast and is caught.
                    request is Respondable<*> ->
                        gson.fromJson(json, request.responseClass) as ApiResponse
                    else -> null
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        /**
         * Only an explicit call_type equal to the room constant goes to room parsing. A missing
         * call_type or any other value is treated as a direct call.
         */
        internal fun parsePushCommand(json: String): Command? {
            val jsonObject = parseJson(json) ?: return null

            return try {
                if (jsonObject.has("call_type") && jsonObject.get("call_type").asString == Constants.CALL_TYPE_ROOM) {
                    parseRoomPushCommand(jsonObject)
                } else {
                    parseDirectCallPushCommand(jsonObject)
                }
            } catch (e: Exception) {
                // Failures here are not printed. A call_type that is an object or array makes
                // asString throw and ends up here.
                null
            }
        }

        /**
         * Dispatch has two levels. A login type, checked before the error flag, or a true error
         * flag is deserialised from the raw object. Otherwise cmd picks the family (CALL, SGNL,
         * COMM or UTIL) and type picks the class within it. An unknown cmd or type returns null
         * rather than throwing.
         */
        internal fun parseDirectCallPushCommand(jsonObject: JsonObject): Command? {
            // This is a local extension so that the whole parse, including every Gson call, runs
            // inside the single try below.
            fun JsonObject.parse(): Command? {
                return when {
                    has("type") && "login" == get("type").asString ->
                        gson.fromJson(this, LoginPushCommand::class.java)
                    has("error") && get("error").asBoolean ->
                        gson.fromJson(this, ErrorResponse::class.java)
                    else -> {
                        // Missing envelope fields default to "", -1 or an empty object, so the
                        // payload always receives all four envelope keys. For example, a message
                        // without sequence_number reaches its command class with sequence_number
                        // -1. A field that is present but has the wrong shape, such as JSON null
                        // or a non-object payload, throws, and the whole parse returns null.
                        val requestId = if (has("request_id")) get("request_id").asString else ""
                        val command = if (has("cmd")) get("cmd").asString else ""
                        val type = if (has("type")) get("type").asString else ""
                        val messageId = if (has("message_id")) get("message_id").asString else ""
                        val sequenceNumber = if (has("sequence_number")) get("sequence_number").asInt else -1
                        val payload = if (has("payload")) get("payload").asJsonObject else JsonObject()
                        val deliveryInfo = if (has("delivery_info")) get("delivery_info").asJsonObject else JsonObject()

                        // Envelope fields are copied into the payload so each flat command class
                        // can read them alongside its own data. This mutates the payload held by
                        // jsonObject and overwrites same-named payload keys; a payload request_id
                        // becomes the envelope's, or "" when the envelope has none.
                        payload.apply {
                            addProperty("request_id", requestId)
                            addProperty("message_id", messageId)
                            addProperty("sequence_number", sequenceNumber)
                            add("delivery_info", deliveryInfo)
                        }.run {
                            // when compares strings with equals, so the "" default for a missing
                            // cmd or type falls to else and yields null.
                            when (command) {
                                // Each CALL type is paired either with a response class for an
                                // acknowledgement or with a push command class for a server-sent
                                // event. TURN_CHANGED has no ack counterpart here.
                                Constants.CALL -> when (type) {
                                    Constants.TYPE_DIAL_ACK -> gson.fromJson(this, DialResponse::class.java)
                                    Constants.TYPE_DIAL -> gson.fromJson(this, DialPushCommand::class.java)
                                    Constants.TYPE_DIAL_RCV -> gson.fromJson(this, DialReceivedPushCommand::class.java)
                                    Constants.TYPE_CANCEL_ACK -> gson.fromJson(this, CancelResponse::class.java)
                                    Constants.TYPE_CANCEL -> gson.fromJson(this, CancelPushCommand::class.java)
                                    Constants.TYPE_ACCEPT_ACK -> gson.fromJson(this, AcceptResponse::class.java)
                                    Constants.TYPE_ACCEPT -> gson.fromJson(this, AcceptPushCommand::class.java)
                                    Constants.TYPE_OTHER_DEVICE_ACCEPTED -> gson.fromJson(this, OtherDeviceAcceptedPushCommand::class.java)
                                    Constants.TYPE_DECLINE_ACK -> gson.fromJson(this, DeclineResponse::class.java)
                                    Constants.TYPE_DECLINE -> gson.fromJson(this, DeclinePushCommand::class.java)
                                    Constants.TYPE_END_ACK -> gson.fromJson(this, EndResponse::class.java)
                                    Constants.TYPE_END -> gson.fromJson(this, EndPushCommand::class.java)
                                    Constants.TYPE_NO_ANSWER_ACK -> gson.fromJson(this, NoAnswerResponse::class.java)
                                    Constants.TYPE_NO_ANSWER -> gson.fromJson(this, NoAnswerPushCommand::class.java)
                                    Constants.TYPE_TIMEOUT_ACK -> gson.fromJson(this, TimeoutResponse::class.java)
                                    Constants.TYPE_TIMEOUT -> gson.fromJson(this, TimeoutPushCommand::class.java)
                                    Constants.TYPE_CONNECTION_LOST_ACK -> gson.fromJson(this, ConnectionLostResponse::class.java)
                                    Constants.TYPE_CONNECTION_LOST -> gson.fromJson(this, ConnectionLostPushCommand::class.java)
                                    Constants.TYPE_UNKNOWN_END_ACK -> gson.fromJson(this, UnknownEndResponse::class.java)
                                    Constants.TYPE_UNKNOWN_END -> gson.fromJson(this, UnknownEndPushCommand::class.java)
                                    Constants.TYPE_TURN_CHANGED -> gson.fromJson(this, TurnChangedPushCommand::class.java)
                                    Constants.TYPE_HOLD_ACK -> gson.fromJson(this, HoldResponse::class.java)
                                    Constants.TYPE_HOLD -> gson.fromJson(this, HoldPushCommand::class.java)
                                    else -> null
                                }
                                // In the signalling family, the alive ack is the only response
                                // class. Offer, answer and candidate messages all become push
                                // commands.
                                Constants.SGNL -> when (type) {
                                    Constants.TYPE_OFFER -> gson.fromJson(this, OfferPushCommand::class.java)
                                    Constants.TYPE_ANSWER -> gson.fromJson(this, AnswerPushCommand::class.java)
                                    Constants.TYPE_CANDIDATE -> gson.fromJson(this, CandidatePushCommand::class.java)
                                    Constants.TYPE_REMOVE_CANDIDATE -> gson.fromJson(this, RemoveCandidatesPushCommand::class.java)
                                    Constants.TYPE_ALIVE_ACK -> gson.fromJson(this, AliveResponse::class.java)
                                    else -> null
                                }
                                Constants.COMM -> when (type) {
                                    Constants.TYPE_AUDIO -> gson.fromJson(this, AudioStatusPushCommand::class.java)
                                    Constants.TYPE_VIDEO -> gson.fromJson(this, VideoStatusPushCommand::class.java)
                                    Constants.TYPE_CUSTOM_ITEMS_UPDATE -> gson.fromJson(this, UpdateCustomItemsPushCommand::class.java)
                                    Constants.TYPE_CUSTOM_ITEMS_DELETE -> gson.fromJson(this, DeleteCustomItemsPushCommand::class.java)
                                    Constants.TYPE_RECORDING -> gson.fromJson(this, RecordingStatusPushCommand::class.java)
                                    else -> null
                                }
                                // The utility family recognises only the log type. Everything else
                                // under UTIL is dropped as null.
                                Constants.UTIL -> when (type) {
                                    Constants.TYPE_LOG -> gson.fromJson(this, UploadLogsPushCommand::class.java)
                                    else -> null
                                }
                                else -> null
                            }
                        }
                    }
                }
            }

            // Catches anything the local parse or Gson throws, such as a sequence_number that is
            // not numeric. It prints the trace and returns null.
            return try {
                jsonObject.parse()
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        /**
         * Room parsing is stricter than direct-call parsing. version, message_id, call_type, type
         * and payload must all be present. A missing key makes get return null, and the call
         * chained on it then throws, which the catch turns into null.
         */
        private fun parseRoomPushCommand(jsonObject: JsonObject): Command? {
            return try {
                val version = jsonObject.get("version").asInt
                val messageId = jsonObject.get("message_id").asString
                val callType = jsonObject.get("call_type").asString
                val type = jsonObject.get("type").asString
                val payload = jsonObject.get("payload").asJsonObject ?: JsonObject()
                // The four envelope values are copied into the payload, overwriting keys with the
                // same names. This lets each room event class read them as its own fields.
                payload.addNullable("version", version)
                payload.addNullable("message_id", messageId)
                payload.addNullable("call_type", callType)
                payload.addNullable("type", type)
                // Only type is used to pick the class here. The custom-items types share their
                // constants with the direct-call COMM branch but map to room classes on this path.
                when (type) {
                    Constants.TYPE_PARTICIPANT_ENTERED -> gson.fromJson(payload, ParticipantEnteredPushCommand::class.java)
                    Constants.TYPE_PARTICIPANT_CONNECTED -> gson.fromJson(payload, ParticipantConnectedPushCommand::class.java)
                    Constants.TYPE_PARTICIPANT_EXITED -> gson.fromJson(payload, ParticipantExitedPushCommand::class.java)
                    Constants.TYPE_PARTICIPANT_AUDIO_STATUS_CHANGED -> gson.fromJson(payload, ParticipantAudioStatusChangedPushCommand::class.java)
                    Constants.TYPE_PARTICIPANT_VIDEO_STATUS_CHANGED -> gson.fromJson(payload, ParticipantVideoStatusChangedPushCommand::class.java)
                    Constants.TYPE_PARTICIPANT_DISCONNECTED -> gson.fromJson(payload, ParticipantDisconnectedPushCommand::class.java)
                    Constants.TYPE_CUSTOM_ITEMS_UPDATE -> gson.fromJson(payload, RoomUpdateCustomItemsPushCommand::class.java)
                    Constants.TYPE_CUSTOM_ITEMS_DELETE -> gson.fromJson(payload, RoomDeleteCustomItemsPushCommand::class.java)
                    Constants.TYPE_ROOM_DELETED -> gson.fromJson(payload, RoomDeletedPushCommand::class.java)
                    else -> null
                }
            } catch (e: Exception) {
                // Missing fields, wrong types and Gson errors all return null without printing,
                // unlike on the direct-call path.
                null
            }
        }
    }
}
