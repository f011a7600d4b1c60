package com.velvilio.emulcustom.dev

/**
 * What the dongle emulates on the PC's USB port, as the code it reports.
 */
enum class EmulDevice(val code: Int) {
    Original(0), Keyboard(1), Composite(2), GamePad(3);

    fun isCompositeDevice() = this == Composite

    companion object {
        fun of(code: Int) = entries.firstOrNull { it.code == code }
    }
}
