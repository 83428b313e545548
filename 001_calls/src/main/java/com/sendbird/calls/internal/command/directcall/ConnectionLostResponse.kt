/*
 * Reply to ConnectionLostRequest, with BaseEndResponse's fields only.
 */
package com.sendbird.calls.internal.command.directcall

internal class ConnectionLostResponse : BaseEndResponse()
