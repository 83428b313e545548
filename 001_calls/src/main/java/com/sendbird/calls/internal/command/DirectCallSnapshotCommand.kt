package com.sendbird.calls.internal.command

import com.sendbird.calls.internal.model.DirectCallSnapshot

/**
 * Routed after a call's replayed commands.
 */
internal class DirectCallSnapshotCommand(
    val callId: String,
    val snapshot: DirectCallSnapshot?
) : InternalCommand
