package com.velvilio.emulcustom.keyinfo

/**
 * How a custom button looks and sounds. The images are the numbered PNGs in the button's folder:
 * 0 the background, 1 to 4 the foregrounds; the sound is its "sound" file.
 */
data class CstUI(
    var backdefault: Boolean = true,
    var backImage: Boolean = false,
    var foredefault: Boolean = true,
    var foreImage1: Boolean = false,
    var foreImage2: Boolean = false,
    var foreImage3: Boolean = false,
    var foreImage4: Boolean = false,
    var showText: Boolean = true,
    var foreText: String = "",
    var isDark: Boolean = false,
    var showsound: Boolean = true
)
