/*
 * Holds the global keyboard state: the host platform, the key style, a three-bit LED mask and
 * per-side modifier flags kept in two sets, hold and pressed. init loads the platform and style
 * from Prefiles, and until it runs they stay at Windows and Round. Each derived modifier check ORs
 * both sets for both sides, and the AltGr rule changes with the platform.
 */
package com.velvilio.emulcustom.keyinfo

import com.velvilio.emulcustom.hid.Usage
import com.velvilio.emulcustom.utils.Prefiles
import kotlin.experimental.and
import kotlin.experimental.xor

object KeyStatus {

    var pcType : PcType = PcType.Windows
    var keyUiType : KeyUi = KeyUi.Round

    fun init() {

        // The current value is passed as the fallback, so a missing entry keeps the default;
        // valueOf throws on an unknown name, which lands in the catch.
        val storedPcTypeName = Prefiles.getString("KB_PCTYPE", pcType.name)!!
        try {
            pcType = PcType.valueOf(storedPcTypeName)
        } catch (e: Exception) {
            // An unreadable platform name resets to Windows and is written back, so the next init
            // reads a valid name.
            pcType = PcType.Windows
            Prefiles.putString("KB_PCTYPE", pcType.name)
        }

        val storedUiTypeName = Prefiles.getString("KB_UI_TYPE", keyUiType.name)!!
        try {
            keyUiType = KeyUi.valueOf(storedUiTypeName)
        } catch (e: Exception) {
            // Unlike pcType, the style is not reset here: the current keyUiType is kept and stored
            // over the bad name.
            Prefiles.putString("KB_UI_TYPE", keyUiType.name)
        }

    }

    val keyInfoList : List<List<KeyInfo>>
        get() {
            // On macOS the Apple key list comes ahead of the US list; other platforms get the US
            // list alone.
            return if (pcType == PcType.macOS) {
                listOf(keyInfoUsApple, keyInfoUs)
            } else {
                listOf(keyInfoUs)
            }
        }

    private var kbledstatus : Byte = 0

    // Stores the new LED state and returns the bits that changed
    fun setLedStatus(led: Byte): Byte {
        // XOR marks the bits that differ: stored 3 (Num and Caps) with led 2 gives change 1,
        // meaning Num Lock turned off.
        val change = (kbledstatus xor led)
        kbledstatus = led
        return change
    }

    fun setLedToggle(led: Byte) {
        kbledstatus = kbledstatus xor led
    }

    fun numlockLed(): Boolean { return (kbledstatus and 1) != 0.toByte() }

    fun capslockLed(): Boolean { return (kbledstatus and 2) != 0.toByte() }

    fun scrlockLed(): Boolean { return (kbledstatus and 4) != 0.toByte() }

    fun numlockToggle() { setLedToggle(1) }
    fun capslockToggle() { setLedToggle(2) }
    fun scrlockToggle() { setLedToggle(4) }


    var mouseLeftHold = false
    var mouseRightHold = false
    var mouseCenterHold = false
    var shiftLeftHold = false
    var shiftRightHold = false
    var altLeftHold = false
    var altRightHold = false
    var ctrlLeftHold = false
    var ctrlRightHold = false
    var guiLeftHold = false
    var guiRightHold = false


    /**
     * These are set only through setPressed; the Hold flags above are written directly by callers.
     */
    var shiftLeftPressed = false
    var shiftRightPressed = false
    var altLeftPressed = false
    var altRightPressed = false
    var ctrlLeftPressed = false
    var ctrlRightPressed = false
    var guiLeftPressed = false
    var guiRightPressed = false

    fun setPressed(usage: Usage, v: Boolean) {
        when (usage) {
            Usage.KB_LeftControl -> ctrlLeftPressed = v
            Usage.KB_LeftShift   -> shiftLeftPressed = v
            Usage.KB_LeftAlt     -> altLeftPressed = v
            Usage.KB_LeftGUI     -> guiLeftPressed = v
            Usage.KB_RightControl -> ctrlRightPressed = v
            Usage.KB_RightShift   -> shiftRightPressed = v
            Usage.KB_RightAlt     -> altRightPressed = v
            Usage.KB_RightGUI     -> guiRightPressed = v
            else -> {

            }
        }
    }

    private val isGuiOn : Boolean
        get() = guiLeftHold  || guiRightHold  || guiLeftPressed  || guiRightPressed

    private val isCtrlOn : Boolean
        get() = ctrlLeftHold || ctrlRightHold || ctrlLeftPressed || ctrlRightPressed

    val isShiftOn : Boolean
        get() = shiftLeftHold || shiftRightHold || shiftLeftPressed || shiftRightPressed

    /**
     * On macOS either Alt counts as AltGr unless GUI or Ctrl is also on; elsewhere right Alt alone
     * qualifies, or left Alt together with Ctrl, so left Alt plus Ctrl gives true on Windows but
     * false on macOS.
     */
    val isAltGrOn : Boolean
        get() {
            if (pcType == PcType.macOS) {
                return if (altRightHold || altRightPressed || altLeftHold || altLeftPressed) {
                    !(isGuiOn || isCtrlOn)
                } else {
                    false
                }
            }
            return altRightHold || altRightPressed || ((altLeftHold || altLeftPressed) && isCtrlOn)
        }
}
