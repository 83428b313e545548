/*
 * Gives read access to the current user, which may be null.
 */
package com.sendbird.calls.internal

import com.sendbird.calls.User

internal interface UserContainer {
    val currentUser: User?
}
