/*
 * Persists a set of message ids in the app-private shared preferences file, reached through one
 * process-wide instance.
 */
package com.sendbird.calls.internal.util

import android.content.Context
import android.content.SharedPreferences

internal class PrefManager private constructor(context: Context) {

    private val pref: SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun setMessageIds(messageIds: Set<String>) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        pref.edit().putStringSet(PREF_KEY_MESSAGE_IDS, messageIds).apply()
    }

    /**
     * Returns null when no set has been saved yet.
     */
    fun getMessageIds(): Set<String>? {
        return pref.getStringSet(PREF_KEY_MESSAGE_IDS, null)
    }

    companion object {
        @Volatile
        private var instance: PrefManager? = null

        @Synchronized
        fun getInstance(context: Context): PrefManager =
            instance ?: synchronized(this) {
                instance ?: PrefManager(context).also { instance = it }
            }

        private const val PREF_NAME = "sendbird_call_sdk"
        private const val PREF_KEY_MESSAGE_IDS = "message_ids"
    }
}
