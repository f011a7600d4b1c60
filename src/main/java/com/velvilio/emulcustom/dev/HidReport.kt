package com.velvilio.emulcustom.dev

import com.velvilio.emulcustom.ble.GattInfo
import com.velvilio.emulcustom.hid.ReportType
import com.velvilio.emulcustom.hid.Usage
import com.velvilio.emulcustom.hid.reportProcessInstance
import com.velvilio.emulcustom.keyinfo.CstReportCell
import com.velvilio.emulcustom.ui.ReportRecord
import java.util.UUID

/**
 * A report and the dongle characteristic it is written to or comes from.
 */
class ReportInfo(val type: ReportType, val bleuuid: UUID)

/**
 * The reports sent to and received from the dongle. Setting and removing usages goes through
 * each report's process; while ReportRecord is active, what is set is recorded there too, and in
 * a macro recording so is what is released (as value 0).
 */
object HidReport {
    private val reportInfoList = listOf(
        ReportInfo(ReportType.Keyboard, GattInfo.REPORT_KEYBOARD),
        ReportInfo(ReportType.Mouse, GattInfo.REPORT_MOUSE),
        ReportInfo(ReportType.Consumer, GattInfo.REPORT_CONSUMER),
        ReportInfo(ReportType.CustomIn, GattInfo.REPORT_CUSTOM_IN),
        ReportInfo(ReportType.KeyboardLed, GattInfo.REPORT_KEYBOARD_LED),
        ReportInfo(ReportType.CustomOut, GattInfo.REPORT_CUSTOM_OUT)
    )

    /** The reports that go to the PC. */
    val reportInType = listOf(ReportType.Keyboard, ReportType.Mouse, ReportType.Consumer, ReportType.CustomIn)

    fun getReportInfo(type: ReportType): ReportInfo? = reportInfoList.firstOrNull { it.type == type }

    /** The report written to (input true) or coming from (input false) a characteristic. */
    fun getReportInfo(uuid: UUID, input: Boolean): ReportInfo? =
        reportInfoList.firstOrNull { it.bleuuid == uuid && (it.type in reportInType) == input }

    private fun process(type: ReportType) = getReportInfo(type)?.let { reportProcessInstance[it] }

    fun setData(usage: Usage, value: Int = 1): Boolean? {
        val done = process(usage.reportType)?.set(usage, value)
        if (done == true && ReportRecord.isActive) ReportRecord.add(CstReportCell(usage, value))
        return done
    }

    fun removeData(usage: Usage): Boolean? {
        val done = process(usage.reportType)?.remove(usage)
        if (done == true && ReportRecord.isActive && ReportRecord.isMacro) ReportRecord.add(CstReportCell(usage, 0))
        return done
    }

    fun clear(type: ReportType) {
        process(type)?.clear()
    }
}
