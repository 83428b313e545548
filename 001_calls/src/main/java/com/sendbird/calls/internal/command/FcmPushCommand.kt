package com.sendbird.calls.internal.command

/**
 * A push that is also accepted from FCM data and webhooks.
 */
internal interface FcmPushCommand : PushCommand
