/*
 * Decline-kind end push; all fields come from BaseEndPushCommand.
 */
package com.sendbird.calls.internal.command.directcall

internal class DeclinePushCommand : BaseEndPushCommand()
