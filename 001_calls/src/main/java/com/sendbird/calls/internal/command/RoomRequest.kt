package com.sendbird.calls.internal.command

/**
 * Base of the room REST requests.
 */
internal abstract class RoomRequest : ApiRequest
