package com.velvilio.emulcustom.ble

import java.util.UUID

/**
 * The dongle's GATT services. Its HID bridge service takes the reports for the PC (written) and
 * passes on what the PC sends (notified); the Device Information Service is the standard one.
 */
object GattInfo {
    val SERVICE_HID_BRIDGE: UUID = UUID.fromString("6e5a0001-3c1b-4f7e-9d2a-5b8c7e9f0a11")
    val REPORT_KEYBOARD: UUID = UUID.fromString("6e5a0002-3c1b-4f7e-9d2a-5b8c7e9f0a11")
    val REPORT_MOUSE: UUID = UUID.fromString("6e5a0003-3c1b-4f7e-9d2a-5b8c7e9f0a11")
    val REPORT_CONSUMER: UUID = UUID.fromString("6e5a0004-3c1b-4f7e-9d2a-5b8c7e9f0a11")
    val REPORT_CUSTOM_IN: UUID = UUID.fromString("6e5a0005-3c1b-4f7e-9d2a-5b8c7e9f0a11")
    val REPORT_KEYBOARD_LED: UUID = UUID.fromString("6e5a0006-3c1b-4f7e-9d2a-5b8c7e9f0a11")
    val REPORT_CUSTOM_OUT: UUID = UUID.fromString("6e5a0007-3c1b-4f7e-9d2a-5b8c7e9f0a11")
    val CLIENT_CHARACTERISTIC_COMMAND: UUID = UUID.fromString("6e5a0008-3c1b-4f7e-9d2a-5b8c7e9f0a11")

    /** Read and notified: byte 0 is the EmulDevice code of what the dongle emulates. */
    val EMULATE_DEVICE: UUID = UUID.fromString("6e5a0009-3c1b-4f7e-9d2a-5b8c7e9f0a11")

    val SERVICE_DEVICE_INFO: UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb")
    val SYSTEM_ID: UUID = UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb")
    val MODEL_NUMBER: UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb")
    val SERIAL_NUMBER: UUID = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb")
    val FIRMWARE_REVISION: UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb")
    val HARDWARE_REVISION: UUID = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb")

    val CLIENT_CHARACTERISTIC_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
}
