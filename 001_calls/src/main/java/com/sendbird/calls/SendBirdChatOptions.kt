/*
 * Declares an options type that has no members or behavior.
 */
package com.sendbird.calls

class SendBirdChatOptions
