/*
 * Text helpers for URLs and logs. One helper percent-encodes a value. The others cut a push token
 * down to a short prefix, or apply three regex replacements that keep the key or path prefix and
 * swap only the secret part for ***.
 */
package com.sendbird.calls.internal.util

import java.net.URLEncoder

/**
 * Percent-encodes for one URL path segment or query value (a space becomes %20).
 */
internal fun String.urlEncodeUTF8(): String = URLEncoder.encode(this, "UTF-8").replace("+", "%20")

/**
 * A push token as logs show it: its first four characters at most.
 */
internal fun String.toPushTokenLogFormat(): String = if (length > 8) "${take(4)}***" else "***"

/**
 * Groups 1 and 2 keep the quoted key and the closing quote, so "token": "abc" becomes "token":
 * "***".
 */
private val privateJsonValue = Regex("(\"(?:session_token|access_token|token|password)\"\\s*:\\s*\")[^\"]*(\")")
/**
 * The value runs up to the next &, whitespace or quote, so in a=1&token=xyz&b=2 only xyz is
 * masked.
 */
private val privateQueryValue = Regex("((?:session_token|access_token|token)=)[^&\\s\"]+")
/**
 * Only the path segment after /push/fcm_voip/ is masked; it stops at /, ?, a quote or whitespace.
 */
private val pushTokenInPath = Regex("(/push/fcm_voip/)[^\\s/?\"]+")

/**
 * Masks session and access tokens, passwords and push tokens in log text.
 */
internal fun maskPrivateData(message: String): String = message
    .replace(privateJsonValue, "\$1***\$2")
    .replace(privateQueryValue, "\$1***")
    .replace(pushTokenInPath, "\$1***")
