/*
 * Gives the Dark and Light text colors each a fixed color value.
 */
package com.velvilio.emulcustom.keyinfo

/**
 * The value is a Long because these hex literals are larger than the biggest Int.
 */
enum class TextColor(val value: Long) {
    Dark(0xFF202020), Light(0xFFE0E0E0)
}
