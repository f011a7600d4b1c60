package com.velvilio.emulcustom.ble

import android.content.Context
import android.content.Intent

/**
 * The dongle link's state, broadcast by name as "emuldeck.ble.STATUS_UPDATE".
 */
enum class BleStatus {
    STOP, SCANNING, SCANSTOP, CONNECTING, DISCOVER, CONNECTED, DISCONNECT, CONNECTFAIL, INVALID
}

/**
 * Tells the app's receivers the link's new status.
 */
fun Context.sendBleStatus(status: BleStatus) {
    sendBroadcast(
        Intent("emuldeck.ble.STATUS_UPDATE").setPackage(packageName)
            .putExtra("emuldeck.ble.EXTRA_STATUS", status.name)
    )
}
