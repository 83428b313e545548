/*
 * Marker type for replies to REST requests; it carries no members.
 */
package com.sendbird.calls.internal.command

internal interface ApiResponse : Response
