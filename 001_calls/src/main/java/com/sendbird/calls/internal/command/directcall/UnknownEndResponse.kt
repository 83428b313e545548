/*
 * Reply to UnknownEndRequest, with BaseEndResponse's fields only.
 */
package com.sendbird.calls.internal.command.directcall

internal class UnknownEndResponse : BaseEndResponse()
