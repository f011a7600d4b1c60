package com.velvilio.emulcustom.keyinfo

/**
 * Each grid set has a Windows and an Apple variant, e.g. usAbcWindows and usAbcApple.
 */
enum class PcType {
    Windows, macOS
}
