package com.velvilio.emulcustom.hid

/**
 * The reports exchanged with the dongle. Keyboard, Mouse, Consumer and CustomIn go to the PC;
 * KeyboardLed and CustomOut come from it.
 */
enum class ReportType {
    Undefined, Keyboard, Mouse, Consumer, CustomIn, KeyboardLed, CustomOut
}
