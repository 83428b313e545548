/*
 * Pages through the current user's call logs, one page per next() call. Each request sends the
 * Params filters plus the token saved from the previous response. Each response replaces that
 * token and the hasNext flag. Two atomic flags allow only one request at a time and stop requests
 * after the last page. Every result reaches the handler through SendBirdCall.runOnThreadOption.
 */
package com.sendbird.calls

import com.sendbird.calls.handler.DirectCallLogListQueryResultHandler
import com.sendbird.calls.internal.UserContainer
import com.sendbird.calls.internal.client.CommandSender
import com.sendbird.calls.internal.command.Command
import com.sendbird.calls.internal.command.directcall.DirectCallLogListRequest
import com.sendbird.calls.internal.command.directcall.DirectCallLogListResponse
import com.sendbird.calls.internal.util.Logger
import java.util.concurrent.atomic.AtomicBoolean

class DirectCallLogListQuery private constructor(
    private val commandSender: CommandSender,
    private val params: Params,
    private val userContainer: UserContainer
) {
    private val _isLoading = AtomicBoolean(false)
    private val hasNext = AtomicBoolean(true)
    /**
     * Null until the first successful response; each such response overwrites it with nextToken,
     * which the following request sends back.
     */
    private var token: String? = null

    fun isLoading(): Boolean {
        return _isLoading.get()
    }

    fun hasNext(): Boolean {
        return hasNext.get()
    }

    fun next(handler: DirectCallLogListQueryResultHandler?) {
        Logger.i("[DirectCallLogListQuery] next(handler: $handler)")
        if (!hasNext.get()) {
            SendBirdCall.runOnThreadOption { handler?.onResult(listOf(), null) }
            return
        }
        // compareAndSet claims the flag atomically, so a second call made while a request is
        // pending fails with "Query is in progress." and sends nothing.
        if (!_isLoading.compareAndSet(false, true)) {
            SendBirdCall.runOnThreadOption {
                handler?.onResult(null, SendBirdException("Query is in progress."))
            }
            return
        }
        val currentUser = userContainer.currentUser
        if (currentUser == null) {
            // The flag was already claimed above, so it must be released here, or every later
            // next() would report a query in progress.
            _isLoading.set(false)
            SendBirdCall.runOnThreadOption {
                handler?.onResult(null, SendBirdException("Not authenticated."))
            }
            return
        }
        val request = DirectCallLogListRequest(
            currentUser.userId,
            params.myRole,
            params.endResults,
            params.limit,
            token
        )
        commandSender.send(request) { response: Command?, e: SendBirdException? ->
            _isLoading.set(false)
            if (e != null) {
                SendBirdCall.runOnThreadOption { handler?.onResult(null, e) }
                return@send
            }
            // The token and hasNext change only on a well-formed response; after an error or an
            // unexpected type they keep their old values, so a retry asks for the same page.
            if (response is DirectCallLogListResponse) {
                token = response.nextToken
                hasNext.set(response.hasNext())
                SendBirdCall.runOnThreadOption { handler?.onResult(response.directCallLogs, null) }
            } else {
                SendBirdCall.runOnThreadOption {
                    handler?.onResult(null, SendBirdException("Invalid response."))
                }
            }
        }
    }

    class Params {
        internal var myRole: DirectCallUserRole? = null
        internal var endResults: List<DirectCallEndResult>? = null
        internal var limit: Int = 10

        fun setMyRole(myRole: DirectCallUserRole): Params {
            this.myRole = myRole
            return this
        }

        fun setEndResults(endResults: List<DirectCallEndResult>): Params {
            this.endResults = endResults
            return this
        }

        /**
         * Clamps the limit into 1..100, and non-positive values fall back to the default: 0 or -5
         * gives 10, 250 gives 100, 40 stays 40.
         */
        fun setLimit(limit: Int): Params {
            when {
                limit <= 0 -> this.limit = 10
                limit > 100 -> this.limit = 100
                else -> this.limit = limit
            }
            return this
        }
    }

    companion object {
        internal fun createDirectCallLogListQuery(
            commandSender: CommandSender,
            params: Params,
            userContainer: UserContainer
        ): DirectCallLogListQuery {
            return DirectCallLogListQuery(commandSender, params, userContainer)
        }
    }
}
