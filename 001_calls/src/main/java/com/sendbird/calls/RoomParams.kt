/*
 * Room creation settings: a fixed room type plus custom items, set through a chainable setter.
 */
package com.sendbird.calls

class RoomParams(val roomType: RoomType) {
    internal var customItems: Map<String, String> = emptyMap()

    fun setCustomItems(customItems: Map<String, String>): RoomParams {
        return apply {
            this.customItems = customItems
        }
    }
}
