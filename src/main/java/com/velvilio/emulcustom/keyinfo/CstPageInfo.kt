package com.velvilio.emulcustom.keyinfo

/**
 * A deck: its name, orientation, whether the name and the background image (bg.png) show, and
 * the ids of its buttons in order.
 */
data class CstPageInfo(
    var id: Int = 0,
    var name: String = "",
    var landscape: Boolean = false,
    var showName: Boolean = true,
    var background: Boolean = false,
    var cstButtonIDs: MutableList<Int> = ArrayList()
)
