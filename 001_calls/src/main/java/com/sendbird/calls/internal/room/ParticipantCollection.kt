/*
 * Holds the room's participants in three places: the local participant in a volatile field, the
 * remote ones in an insertion-ordered map guarded by its own lock, and a concurrent map from
 * endpoint id to the remote participant that endpoint carries. Insert, update and remove return
 * the affected remote participant, or null, so callers can tell whether anything changed.
 * getParticipants joins the local and remote parts. clearAll empties all three, and the
 * attachments can also be cleared on their own.
 */
package com.sendbird.calls.internal.room

import com.sendbird.calls.LocalParticipant
import com.sendbird.calls.Participant
import com.sendbird.calls.RemoteParticipant
import com.sendbird.calls.internal.model.room.ParticipantObject
import java.util.concurrent.ConcurrentHashMap

/**
 * The room's participants: the local one while entered, and the remotes in the order they became
 * known. Pushes, the app and the endpoint threads all use it, so every access is synchronized.
 */
internal class ParticipantCollection(participants: List<ParticipantObject>) {
    @Volatile
    var localParticipant: LocalParticipant? = null
    private val remoteParticipants = LinkedHashMap<String, RemoteParticipant>()
    /**
     * Endpoint id to the id of the remote participant whose stream that endpoint carries.
     */
    private val attachedTo: MutableMap<String, String> = ConcurrentHashMap()

    init {
        // A later entry with the same participant id replaces an earlier one but keeps the earlier
        // entry's position in the order.
        participants.forEach { remoteParticipants[it.participantId] = RemoteParticipant(it) }
    }

    fun getRemoteParticipants(): List<RemoteParticipant> = synchronized(remoteParticipants) {
        remoteParticipants.values.toList()
    }

    /**
     * The local participant, when set, comes first, followed by a copy of the remotes in the order
     * they were added.
     */
    fun getParticipants(): List<Participant> = listOfNotNull<Participant>(localParticipant) + getRemoteParticipants()

    /**
     * Returns null when the participant is already known.
     */
    fun insertRemoteParticipant(participantObject: ParticipantObject): RemoteParticipant? = synchronized(remoteParticipants) {
        if (remoteParticipants.containsKey(participantObject.participantId)) return null
        RemoteParticipant(participantObject).also { remoteParticipants[it.participantId] = it }
    }

    fun updateRemoteParticipant(participantObject: ParticipantObject): RemoteParticipant? = synchronized(remoteParticipants) {
        // An id not in the map returns null and changes nothing.
        remoteParticipants[participantObject.participantId]?.apply { update(participantObject) }
    }

    fun removeRemoteParticipant(participantObject: ParticipantObject): RemoteParticipant? = synchronized(remoteParticipants) {
        // The removed participant is also updated with the object's data before it is returned.
        remoteParticipants.remove(participantObject.participantId)?.apply { update(participantObject) }
    }

    fun removeRemoteParticipant(participant: RemoteParticipant): RemoteParticipant? = synchronized(remoteParticipants) {
        remoteParticipants.remove(participant.participantId)
    }

    fun clearAll() {
        localParticipant = null
        synchronized(remoteParticipants) { remoteParticipants.clear() }
        clearAttachedTo()
    }

    fun setAttachedTo(endpointId: String, participantId: String) {
        attachedTo[endpointId] = participantId
    }

    fun getAttachedTo(endpointId: String): String? = attachedTo[endpointId]

    fun clearAttachedTo() {
        attachedTo.clear()
    }
}
