/*
 * Empty reply type for a push token registration.
 */
package com.sendbird.calls.internal.command

internal class RegisterPushTokenResponse : ApiResponse
