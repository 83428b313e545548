/*
 * Reply with no fields; only the success of the exit matters.
 */
package com.sendbird.calls.internal.command.room

import com.sendbird.calls.internal.command.ApiResponse

internal class ExitRoomResponse : ApiResponse
