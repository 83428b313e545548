package com.sendbird.calls.internal.command

/**
 * An event raised inside the client, dispatched without de-duplication.
 */
internal interface InternalCommand : Command
