package com.sendbird.calls.internal.command

/**
 * The socket's login message; nothing in it is read.
 */
internal class LoginPushCommand : Command
