/*
 * Carries the user id for authentication and an optional access token, set through a setter that
 * returns the same object so calls can chain.
 */
package com.sendbird.calls

class AuthenticateParams(internal val userId: String) {
    internal var accessToken: String? = null

    /**
     * A null token sends none.
     */
    fun setAccessToken(accessToken: String?): AuthenticateParams {
        this.accessToken = accessToken
        return this
    }
}
