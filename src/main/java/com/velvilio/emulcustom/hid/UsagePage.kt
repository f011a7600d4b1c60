package com.velvilio.emulcustom.hid

/**
 * HID usage pages (HID Usage Tables) of the usages the app sends.
 */
enum class UsagePage(val id: Int) {
    Undefined(0x00),
    GenericDesktop(0x01),
    Keyboard(0x07),
    Button(0x09),
    Consumer(0x0C)
}
