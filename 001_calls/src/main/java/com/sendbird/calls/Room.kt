/*
 * Declares the public contract of a room: read-only identity, state, participant and audio-device
 * views. It adds operations to enter and exit, to register listeners by string identifier, to pick
 * an audio device and to manage string custom items. Results of the asynchronous operations arrive
 * through the nullable handlers.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.CompletionHandler
import com.sendbird.calls.handler.CustomItemsHandler

interface Room {
    val roomId: String
    val createdAt: Long
    val createdBy: String
    val state: RoomState
    val localParticipant: LocalParticipant?
    val remoteParticipants: List<RemoteParticipant>
    val participants: List<Participant>
    val currentAudioDevice: AudioDevice?
    val availableAudioDevices: Set<AudioDevice>
    val type: RoomType
    val customItems: Map<String, String>

    fun enter(params: EnterParams, handler: CompletionHandler?)
    /**
     * Declares the checked SendBirdException so Java callers must handle it.
     */
    @Throws(SendBirdException::class)
    fun exit()
    fun addListener(identifier: String, listener: RoomListener)
    fun removeListener(identifier: String): RoomListener?
    fun removeAllListeners()
    fun selectAudioDevice(audioDevice: AudioDevice, handler: CompletionHandler?)
    fun updateCustomItems(customItems: Map<String, String>, handler: CustomItemsHandler?)
    fun deleteCustomItems(customItemKeys: Set<String>?, handler: CustomItemsHandler?)
    fun fetchCustomItems(handler: CustomItemsHandler?)
}
