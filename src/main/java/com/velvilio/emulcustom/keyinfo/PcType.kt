package com.velvilio.emulcustom.keyinfo

/**
 * Each grid set has a Windows and an Apple variant, e.g. UsAbcWindows and UsAbcApple.
 */
enum class PcType {
    Windows, macOS
}
