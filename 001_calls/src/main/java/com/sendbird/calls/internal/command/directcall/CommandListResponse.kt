/*
 * Reply to CommandListRequest. A missing command_lists key leaves an empty list instead of null,
 * so callers can iterate it without a null check.
 */
package com.sendbird.calls.internal.command.directcall

import com.sendbird.calls.internal.command.ApiResponse
import com.sendbird.calls.internal.model.CommandList
import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName

internal class CommandListResponse : ApiResponse {
    @SerializedName("command_lists")
    val commandLists: List<CommandList> = listOf()
}
