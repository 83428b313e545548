/*
 * Defines two call roles; toString adds the dc_ prefix and lowercases, so CALLER prints dc_caller,
 * matching its Gson wire name.
 */
package com.sendbird.calls

import com.sendbird.calls.shadow.com.google.gson.annotations.SerializedName
import java.io.Serializable

enum class DirectCallUserRole: Serializable {
    @SerializedName("dc_caller")
    CALLER,
    @SerializedName("dc_callee")
    CALLEE;

    override fun toString(): String {
        return "dc_" + super.toString().lowercase()
    }
}
