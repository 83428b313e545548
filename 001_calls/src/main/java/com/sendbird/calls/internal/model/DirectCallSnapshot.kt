/*
 * Declares an internal class that has no constructor parameters, members or body.
 */
package com.sendbird.calls.internal.model

internal class DirectCallSnapshot
