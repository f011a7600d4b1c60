package com.velvilio.emulcustom.hid

import android.content.Context
import android.content.Intent
import com.velvilio.emulcustom.Constants
import com.velvilio.emulcustom.dev.HidReport
import com.velvilio.emulcustom.dev.ReportInfo
import com.velvilio.emulcustom.keyinfo.KeyStatus

/**
 * Keeps the state of one HID report and turns it into the bytes sent to the dongle, or reads a
 * report that the dongle passes on from the PC.
 */
interface ReportProcess {
    /** Stores the usage (value for an axis); false when the report has no room for it. */
    fun set(usage: Usage, value: Int): Boolean

    /** Releases the usage; true when that changed the report. */
    fun remove(usage: Usage): Boolean

    /** Releases everything; true when that changed the report. */
    fun clear(): Boolean

    /** The report's bytes, or null for a report that only comes from the PC. */
    fun make(): ByteArray?

    /** Reads a report from the PC; true when it was understood. */
    fun decode(context: Context, data: ByteArray): Boolean
}

/**
 * Boot keyboard report: modifier bits (bit n for usage 0xE0 + n), a reserved byte and six key
 * slots.
 */
class KeyboardReport : ReportProcess {
    private var modifiers = 0
    private val keys = IntArray(6)

    @Synchronized
    override fun set(usage: Usage, value: Int): Boolean {
        if (usage in ctrlKeysUsage) {
            modifiers = modifiers or (1 shl (usage.id - 0xE0))
            return true
        }
        if (usage.id in keys) return true
        val free = keys.indexOf(0)
        if (free < 0) return false
        keys[free] = usage.id
        return true
    }

    @Synchronized
    override fun remove(usage: Usage): Boolean {
        if (usage in ctrlKeysUsage) {
            val bit = 1 shl (usage.id - 0xE0)
            if (modifiers and bit == 0) return false
            modifiers = modifiers and bit.inv()
            return true
        }
        val slot = keys.indexOf(usage.id)
        if (slot < 0) return false
        // later keys move up, so the slots stay filled from the first
        for (i in slot until keys.size - 1) keys[i] = keys[i + 1]
        keys[keys.size - 1] = 0
        return true
    }

    @Synchronized
    override fun clear(): Boolean {
        val changed = modifiers != 0 || keys.any { it != 0 }
        modifiers = 0
        keys.fill(0)
        return changed
    }

    @Synchronized
    override fun make(): ByteArray =
        byteArrayOf(modifiers.toByte(), 0) + ByteArray(keys.size) { keys[it].toByte() }

    override fun decode(context: Context, data: ByteArray) = false
}

/**
 * Mouse report: button bits, X and Y as signed 16-bit little endian, wheel as a signed byte. The
 * axes are relative, so a made report hands them on and sets them back to 0.
 */
class MouseReport : ReportProcess {
    private var buttons = 0
    private var x = 0
    private var y = 0
    private var wheel = 0

    @Synchronized
    override fun set(usage: Usage, value: Int): Boolean {
        when (usage) {
            Usage.MOUSE_Bt1, Usage.MOUSE_Bt2, Usage.MOUSE_Bt3 -> buttons = buttons or (1 shl (usage.id - 1))
            Usage.MOUSE_GD_X -> x = value.coerceIn(-32767, 32767)
            Usage.MOUSE_GD_Y -> y = value.coerceIn(-32767, 32767)
            Usage.MOUSE_GD_Z -> wheel = value.coerceIn(-127, 127)
            else -> return false
        }
        return true
    }

    @Synchronized
    override fun remove(usage: Usage): Boolean {
        val before = listOf(buttons, x, y, wheel)
        when (usage) {
            Usage.MOUSE_Bt1, Usage.MOUSE_Bt2, Usage.MOUSE_Bt3 -> buttons = buttons and (1 shl (usage.id - 1)).inv()
            Usage.MOUSE_GD_X -> x = 0
            Usage.MOUSE_GD_Y -> y = 0
            Usage.MOUSE_GD_Z -> wheel = 0
            else -> return false
        }
        return before != listOf(buttons, x, y, wheel)
    }

    @Synchronized
    override fun clear(): Boolean {
        val changed = buttons != 0 || x != 0 || y != 0 || wheel != 0
        buttons = 0; x = 0; y = 0; wheel = 0
        return changed
    }

    @Synchronized
    override fun make(): ByteArray {
        val data = byteArrayOf(
            buttons.toByte(), x.toByte(), (x shr 8).toByte(), y.toByte(), (y shr 8).toByte(), wheel.toByte()
        )
        x = 0; y = 0; wheel = 0
        return data
    }

    override fun decode(context: Context, data: ByteArray) = false
}

/**
 * Consumer control report: the 16-bit usage id of the key held, 0 for none.
 */
class ConsumerReport : ReportProcess {
    private var code = 0

    @Synchronized
    override fun set(usage: Usage, value: Int): Boolean {
        code = usage.id
        return true
    }

    @Synchronized
    override fun remove(usage: Usage): Boolean {
        if (code != usage.id) return false
        code = 0
        return true
    }

    @Synchronized
    override fun clear(): Boolean {
        val changed = code != 0
        code = 0
        return changed
    }

    @Synchronized
    override fun make() = byteArrayOf(code.toByte(), (code shr 8).toByte())

    override fun decode(context: Context, data: ByteArray) = false
}

/**
 * Keyboard LED output report from the PC: bit 0 Num Lock, bit 1 Caps Lock, bit 2 Scroll Lock. The
 * new state goes to KeyStatus, and the bits that changed are broadcast to the keyboards.
 */
class KeyboardLedReport : ReportProcess {
    override fun set(usage: Usage, value: Int) = false
    override fun remove(usage: Usage) = false
    override fun clear() = false
    override fun make(): ByteArray? = null

    override fun decode(context: Context, data: ByteArray): Boolean {
        if (data.isEmpty()) return false
        val change = KeyStatus.setLedStatus(data[0]).toInt() and 0x07
        if (change != 0) {
            context.sendBroadcast(
                Intent(Constants.USER_CHANGE_LEDSTATUS)
                    .setPackage(context.packageName)
                    .putExtra(Constants.EXTRA_VALUEPARA, change)
            )
        }
        return true
    }
}

/**
 * One process for each report that has one; the custom reports are passed on as they are.
 */
val reportProcessInstance: Map<ReportInfo, ReportProcess> = listOf(
    ReportType.Keyboard to KeyboardReport(),
    ReportType.Mouse to MouseReport(),
    ReportType.Consumer to ConsumerReport(),
    ReportType.KeyboardLed to KeyboardLedReport()
).associate { (type, process) -> HidReport.getReportInfo(type)!! to process }
