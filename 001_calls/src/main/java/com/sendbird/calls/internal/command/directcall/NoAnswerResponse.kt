/*
 * Reply to NoAnswerRequest, with BaseEndResponse's fields only.
 */
package com.sendbird.calls.internal.command.directcall

internal class NoAnswerResponse : BaseEndResponse()
