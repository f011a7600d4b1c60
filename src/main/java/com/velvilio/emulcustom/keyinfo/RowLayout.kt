/*
 * Pairs a width with a HID usage as one row entry.
 */
package com.velvilio.emulcustom.keyinfo

import com.velvilio.emulcustom.hid.Usage

data class RowLayout(val width: Double, val usage: Usage)
