/*
 * Declares how callers push raw command bytes, typed reports and delays to a device; sendDelay
 * defaults to 0.
 */
package com.velvilio.emulcustom

import com.velvilio.emulcustom.hid.ReportType

interface DevBle {
    fun sendCommand(cmdarray: ByteArray)
    fun sendReport(type: ReportType?)
    fun sendDelay(t: Int = 0)
}
