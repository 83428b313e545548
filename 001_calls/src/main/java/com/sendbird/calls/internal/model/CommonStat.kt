/*
 * Captures one fixed reading of call context when constructed: the WebRTC stats timestamp, the
 * device clock in milliseconds and the selected ICE transport with its network type. It also
 * records the app id, call identity and role, mobile operator name and Wi-Fi signal level. toJson
 * writes these values into a JSON object under snake_case keys, so a new reading needs a new
 * instance.
 */
package com.sendbird.calls.internal.model

import android.content.Context
import com.sendbird.calls.DirectCallUserRole
import com.sendbird.calls.SendBirdCall
import com.sendbird.calls.internal.util.addNullable
import com.sendbird.calls.shadow.com.google.gson.JsonObject
import org.webrtc.RTCStats

internal class CommonStat(
    context: Context,
    stats: Map<String, RTCStats>,
    callId: String?,
    isVideoCall: Boolean?,
    callerId: String?,
    calleeId: String?,
    role: DirectCallUserRole?
) {
    val webrtcTimestamp: Double
    val deviceTimestamp: Long
    val transportInfo: TransportInfo?
    val networkType: String
    val appId: String
    val callId: String?
    val role: DirectCallUserRole?
    val isVideoCall: Boolean?
    val callerId: String?
    val calleeId: String?
    val networkOperatorName: String
    val wifiSignalLevel: Int

    init {
        // This is 0.0 when the report has no entry whose id starts with "RTCRemoteInbound".
        webrtcTimestamp = stats.getTimestamp()
        deviceTimestamp = System.currentTimeMillis()
        transportInfo = stats.getTransportInfo()
        // Assigned after transportInfo because it reads it; it is empty when no selected candidate
        // pair resolves.
        networkType = transportInfo?.networkType ?: ""
        appId = SendBirdCall.applicationId
        this.callId = callId
        this.role = role
        this.isVideoCall = isVideoCall
        this.callerId = callerId
        this.calleeId = calleeId
        networkOperatorName = getNetworkOperator(context)
        // A Wi-Fi signal level from 0 to 4, derived from the current RSSI.
        wifiSignalLevel = getWifiLevel(context)
    }

    internal fun toJson(): JsonObject {
        return JsonObject().apply {
            addNullable("webrtc_timestamp", webrtcTimestamp)
            addNullable("device_timestamp", deviceTimestamp)
            addNullable("transport_info", transportInfo?.toJson())
            addNullable("network_type", networkType)
            addNullable("app_id", appId)
            addNullable("call_id", callId)
            addNullable("role", role?.toString())
            addNullable("is_video_call", isVideoCall)
            addNullable("caller_id", callerId)
            addNullable("callee_id", calleeId)
            addNullable("network_operator_name", networkOperatorName)
            addNullable("wifi_signal_level", wifiSignalLevel)
        }
    }
}
