package com.velvilio.emulcustom.keyinfo

import com.velvilio.emulcustom.hid.Usage

/**
 * One recorded step of a custom button: a usage set to value (an axis amount, or 1 for a key),
 * or released when value is 0.
 */
data class CstReportCell(val usage: Usage, val value: Int)
