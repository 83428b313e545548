package com.sendbird.calls.internal.command.directcall

/**
 * A callee's client got the dial.
 */
internal class DialReceivedPushCommand : DirectCallPushCommand()
