/*
 * Describes a key by a numeric type plus mutable behaviour flags, all false by default.
 */
package com.velvilio.emulcustom.keyinfo

data class KeyType(
    val type : Int,
    var controlKey : Boolean = false,
    var holdKey : Boolean = false,
    var ledEnable: Boolean = false,
    var shiftEnable: Boolean = false,
    var capsKey: Boolean = false,
    var numKey: Boolean = false,
    var altGrEnable: Boolean = false
)
