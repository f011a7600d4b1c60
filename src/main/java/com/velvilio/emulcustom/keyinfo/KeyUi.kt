/*
 * Lists the key visual styles, each with a background drawable, a dark-key flag and an optional
 * tint list of hex RGB integers. Round and Corner carry no tint list, so listTInt is null for
 * them. normalTextColor is the only reader of the dark flag, choosing the light text colour for
 * dark keys and the dark one otherwise.
 */
package com.velvilio.emulcustom.keyinfo

import com.velvilio.emulcustom.R


enum class KeyUi(val resNormal: Int, private val darkKey: Boolean, val listTInt: List<Int>?  = null) {
    Round( R.drawable.background_corner, false),
    Corner(R.drawable.background_circle, false),
    CornerRed( R.drawable.background_circle, true, listOf(
        0xEF5350, 0xF44336, 0xE53935, 0xD32F2F, 0xC62828, 0xB71C1C,
        0xEC407A, 0xE91E63, 0xD81B60, 0xC2185B, 0xAD1457, 0x880E4F,
        0xF4511E, 0xE64A19, 0xD84315, 0xBF360C ) ),
    CornerYellow( R.drawable.background_circle, false, listOf(
        0xF0F4C3, 0xE6EE9C, 0xDCE775, 0xD4E157, 0xFFF9C4, 0xFFF59D,
        0xFFF176, 0xFFEE58, 0xFFEB3B, 0xFDD835, 0xFFECB3, 0xFFE082,
        0xFFD54F, 0xFFCA28, 0xFFE0B2, 0xFFCC80
    )),
    CornerBlue( R.drawable.background_circle, true, listOf(
        0x64B5F6, 0x42A5F5, 0x2196F3, 0x1E88E5,
        0x1976D2, 0x4FC3F7, 0x29B6F6, 0x03A9F4,
        0x039BE5, 0x0288D1, 0x0277BD, 0x26C6DA,
        0x00BCD4, 0x00ACC1, 0x0097A7, 0x00838F
    )),
    CornerGreen( R.drawable.background_circle, true, listOf(
        0x80CBC4, 0x4DB6AC, 0x26A69A, 0x009688,
        0x00897B, 0x81C784, 0x66BB6A, 0x4CAF50,
        0x43A047, 0x388E3C, 0x2E7D32, 0x9CCC65,
        0x8BC34A, 0x7CB342, 0x689F38, 0x558B2F
    ))
    ;

    val normalTextColor: Int
        get() {
            // CornerRed, CornerBlue and CornerGreen are dark and get light text; the rest get dark
            // text.
            if (darkKey) return TextColor.Light.value.toInt()
            return TextColor.Dark.value.toInt()
        }
}
