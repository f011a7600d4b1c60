/*
 * Supplies on-screen keyboard layouts: load picks a layout by pad type, then the Windows or macOS
 * variant by reading KeyStatus.pcType at call time. Each layout is a list of rows and each row a
 * list of RowLayout entries pairing a width with a HID usage, with Undefined entries serving as
 * gaps. The platform variants reuse most rows and swap only those where modifiers or keys differ.
 * Gap widths keep columns aligned across rows, so changing one width usually needs a compensating
 * gap.
 */
package com.velvilio.emulcustom.keyinfo

import com.velvilio.emulcustom.hid.Usage.*


object LayoutInfo {

    // Any PadType other than ABC, PAD or MOUSE yields null. The result reflects pcType when
    // called, so a layout fetched before KeyStatus.init or before a platform change shows the old
    // platform.
    fun load(padType: PadType) : List<List<RowLayout>>? {
        return when(padType) {
            PadType.ABC   -> loadLayoutAbc()
            PadType.PAD   -> loadLayoutPad()
            PadType.MOUSE -> loadLayoutMouse()
            else -> null
        }
    }

    private fun loadLayoutAbc(): List<List<RowLayout>> {
        // This when has no else branch, so a new PcType value fails to compile until each of the
        // three loaders handles it.
        return when (KeyStatus.pcType) {
            PcType.Windows -> usAbcWindows
            PcType.macOS   -> usAbcApple
        }
    }

    private fun loadLayoutPad(): List<List<RowLayout>> {
        return when (KeyStatus.pcType) {
            PcType.Windows -> usPadWindows
            PcType.macOS   -> usPadApple
        }
    }

    private fun loadLayoutMouse(): List<List<RowLayout>> {
        return when (KeyStatus.pcType) {
            PcType.Windows -> mousePadWindows
            PcType.macOS   -> mousePadApple
        }
    }

}

/**
 * Each ABC row sums to 11 units: row 3 is 1.5 Tab + nine 1.0 keys + 0.5 gap, and row 5 is 2.5 +
 * 0.5 + 5 × 1.0 + 0.5 + 2.5.
 */
val abcRow1_us = listOf(
        RowLayout(1.0, KB_GraveAccent),
        RowLayout(1.0, KB_1),
        RowLayout(1.0, KB_2),
        RowLayout(1.0, KB_3),
        RowLayout(1.0, KB_4),
        RowLayout(1.0, KB_5),
        RowLayout(1.0, KB_6),
        RowLayout(1.0, KB_7),
        RowLayout(1.0, KB_8),
        RowLayout(1.0, KB_9),
        RowLayout(1.0, KB_0),
)
val abcRow2_us = listOf(
        RowLayout(1.0, KB_Escape),
        RowLayout(1.0, KB_Q),
        RowLayout(1.0, KB_W),
        RowLayout(1.0, KB_E),
        RowLayout(1.0, KB_R),
        RowLayout(1.0, KB_T),
        RowLayout(1.0, KB_Y),
        RowLayout(1.0, KB_U),
        RowLayout(1.0, KB_I),
        RowLayout(1.0, KB_O),
        RowLayout(1.0, KB_P),
)
val abcRow3_us = listOf(
        RowLayout(1.5, KB_Tab),
        RowLayout(1.0, KB_A),
        RowLayout(1.0, KB_S),
        RowLayout(1.0, KB_D),
        RowLayout(1.0, KB_F),
        RowLayout(1.0, KB_G),
        RowLayout(1.0, KB_H),
        RowLayout(1.0, KB_J),
        RowLayout(1.0, KB_K),
        RowLayout(1.0, KB_L),
        RowLayout(0.5, Undefined),
)
val abcRow4_us = listOf(
        RowLayout(2.0, KB_CapsLock),
        RowLayout(1.0, KB_Z),
        RowLayout(1.0, KB_X),
        RowLayout(1.0, KB_C),
        RowLayout(1.0, KB_V),
        RowLayout(1.0, KB_B),
        RowLayout(1.0, KB_N),
        RowLayout(1.0, KB_M),
        RowLayout(2.0, KB_Backspace),
)
val abcRow5_us = listOf(
        RowLayout(2.5, KB_LeftShift),
        RowLayout(0.5, Undefined),
        RowLayout(1.0, KB_Comma),
        RowLayout(1.0, KB_Period),
        RowLayout(1.0, KB_Division),
        RowLayout(1.0, KB_Semicolon),
        RowLayout(1.0, KB_Quotation),
        RowLayout(0.5, Undefined),
        RowLayout(2.5, KB_Return),
)
val abcRow6_us = listOf(
        RowLayout(1.5, KB_LeftControl),
        RowLayout(1.5, KB_LeftGUI),
        RowLayout(1.5, KB_LeftAlt),
        RowLayout(5.0, KB_Spacebar),
        RowLayout(1.5, KB_Application),
)
/**
 * Swaps the Alt and GUI order and drops Application, widening Spacebar from 5.0 to 6.5 to keep the
 * row at 11 units.
 */
val abcRow6_us_mac = listOf(
        RowLayout(1.5, KB_LeftControl),
        RowLayout(1.5, KB_LeftAlt),
        RowLayout(1.5, KB_LeftGUI),
        RowLayout(6.5, KB_Spacebar),
)
/**
 * Pad rows 1 and 2 sum to 11 units and rows 3 to 6 to 10; in rows 2 to 6 the numeric keypad starts
 * at offset 7, e.g. row 3 reaches it as 3 + 0.5 + 3 + 0.5.
 */
val padRow1_us = listOf(
        RowLayout(1.0, KB_Escape),
        RowLayout(1.0, KB_F1),
        RowLayout(1.0, KB_F2),
        RowLayout(1.0, KB_F3),
        RowLayout(1.0, KB_F4),
        RowLayout(1.0, KB_F5),
        RowLayout(1.0, KB_F6),
        RowLayout(1.0, KB_F7),
        RowLayout(1.0, KB_F8),
        RowLayout(1.0, KB_F9),
        RowLayout(1.0, KB_F10),
)
val padRow2_us = listOf(
        RowLayout(1.0, KB_F11),
        RowLayout(1.0, KB_F12),
        RowLayout(1.5, Undefined),
        RowLayout(1.0, KB_PrintScreen),
        RowLayout(1.0, KB_ScrollLock),
        RowLayout(1.0, KB_Pause),
        RowLayout(0.5, Undefined),
        RowLayout(1.0, KP_NumLock_and_Clear),
        RowLayout(1.0, KP_Division),
        RowLayout(1.0, KP_Multiply),
        RowLayout(1.0, KP_Minus),
)
val padRow3_us = listOf(
        RowLayout(1.0, KB_Minus),
        RowLayout(1.0, KB_Equal_and_Plus),
        RowLayout(1.0, KB_Backspace),
        RowLayout(0.5, Undefined),
        RowLayout(1.0, KB_Insert),
        RowLayout(1.0, KB_Home),
        RowLayout(1.0, KB_PageUp),
        RowLayout(0.5, Undefined),
        RowLayout(1.0, KP_7_and_Home),
        RowLayout(1.0, KP_8_and_UpArrow),
        RowLayout(1.0, KP_9_and_PageUp),
)
val padRow4_us = listOf(
        RowLayout(1.0, KB_Bracket_Left),
        RowLayout(1.0, KB_Bracket_Right),
        RowLayout(1.0, KB_Slash),
        RowLayout(0.5, Undefined),
        RowLayout(1.0, KB_Delete),
        RowLayout(1.0, KB_End),
        RowLayout(1.0, KB_PageDown),
        RowLayout(0.5, Undefined),
        RowLayout(1.0, KP_4_and_LeftArrow),
        RowLayout(1.0, KP_5),
        RowLayout(1.0, KP_6_and_RightArrow),
)
/**
 * The leading 0.5 plus RightShift 2.5 match the 3-unit modifier block of the row below, and the
 * 1.5 gap puts UpArrow at offset 4.5, directly above DownArrow (3 + 0.5 + 1).
 */
val padRow5_us = listOf(
        RowLayout(0.5, Undefined),
        RowLayout(2.5, KB_RightShift),
        RowLayout(1.5, Undefined),
        RowLayout(1.0, KB_UpArrow),
        RowLayout(1.5, Undefined),
        RowLayout(1.0, KP_1_and_End),
        RowLayout(1.0, KP_2_and_DownArrow),
        RowLayout(1.0, KP_3_and_PageDown),
)
val padRow6_us = listOf(
        RowLayout(1.0, KB_RightAlt),
        RowLayout(1.0, KB_Application),
        RowLayout(1.0, KB_RightControl),
        RowLayout(0.5, Undefined),
        RowLayout(1.0, KB_LeftArrow),
        RowLayout(1.0, KB_DownArrow),
        RowLayout(1.0, KB_RightArrow),
        RowLayout(0.5, Undefined),
        RowLayout(2.0, KP_0_and_Insert),
        RowLayout(1.0, KP_Period_and_Delete),
)
/**
 * Holds only the keypad's remaining keys, 2 units wide.
 */
val padRow7_us = listOf(
        RowLayout(1.0, KP_Plus),
        RowLayout(1.0, KP_Enter),
)
/**
 * Replaces the gap and PrintScreen, ScrollLock and Pause with Eject and F13 to F15, and adds
 * KP_Equal before Division while KP_Minus moves to padRow7_us_mac; the keypad still starts at 1 +
 * 1 + 1 + 0.5 + 3 + 0.5 = 7.
 */
val padRow2_us_mac = listOf(
        RowLayout(1.0, KB_F11),
        RowLayout(1.0, KB_F12),
        RowLayout(1.0, CS_Eject),
        RowLayout(0.5, Undefined),
        RowLayout(1.0, KB_MAC_F13),
        RowLayout(1.0, KB_MAC_F14),
        RowLayout(1.0, KB_MAC_F15),
        RowLayout(0.5, Undefined),
        RowLayout(1.0, KP_NumLock_and_Clear),
        RowLayout(1.0, KP_Equal),
        RowLayout(1.0, KP_Division),
        RowLayout(1.0, KP_Multiply),
)
val padRow3_us_mac = listOf(
        RowLayout(1.0, KB_Minus),
        RowLayout(1.0, KB_Equal_and_Plus),
        RowLayout(1.0, KB_Backspace),
        RowLayout(0.5, Undefined),
        RowLayout(1.0, KB_Backspace),
        RowLayout(1.0, KB_Home),
        RowLayout(1.0, KB_PageUp),
        RowLayout(0.5, Undefined),
        RowLayout(1.0, KP_7_and_Home),
        RowLayout(1.0, KP_8_and_UpArrow),
        RowLayout(1.0, KP_9_and_PageUp),
)
/**
 * RightGUI and RightAlt at 1.5 each plus a 0.5 gap give 3.5, the same start for LeftArrow as in
 * padRow6_us.
 */
val padRow6_us_mac = listOf(
        RowLayout(1.5, KB_RightGUI),
        RowLayout(1.5, KB_RightAlt),
        RowLayout(0.5, Undefined),
        RowLayout(1.0, KB_LeftArrow),
        RowLayout(1.0, KB_DownArrow),
        RowLayout(1.0, KB_RightArrow),
        RowLayout(0.5, Undefined),
        RowLayout(2.0, KP_0_and_Insert),
        RowLayout(1.0, KP_Period_and_Delete),
)
/**
 * Takes KP_Minus from row 2 next to KP_Plus and widens KP_Enter to 2.0, so this row is 4 units.
 */
val padRow7_us_mac = listOf(
        RowLayout(1.0, KP_Minus),
        RowLayout(1.0, KP_Plus),
        RowLayout(2.0, KP_Enter),
)

/**
 * Both ABC layouts share rows 1 to 5 and differ only in the bottom row.
 */
val usAbcWindows = listOf(
        abcRow1_us,
        abcRow2_us,
        abcRow3_us,
        abcRow4_us,
        abcRow5_us,
        abcRow6_us
)
val usAbcApple = listOf(
        abcRow1_us,
        abcRow2_us,
        abcRow3_us,
        abcRow4_us,
        abcRow5_us,
        abcRow6_us_mac
)
val usPadWindows = listOf(
        padRow1_us,
        padRow2_us,
        padRow3_us,
        padRow4_us,
        padRow5_us,
        padRow6_us,
        padRow7_us,
)
/**
 * Keeps rows 1, 4 and 5 from the Windows pad and swaps rows 2, 3, 6 and 7 for macOS variants.
 */
val usPadApple = listOf(
        padRow1_us,
        padRow2_us_mac,
        padRow3_us_mac,
        padRow4_us,
        padRow5_us,
        padRow6_us_mac,
        padRow7_us_mac,
)
/**
 * Eleven consumer-control keys of width 1.0, shared by both mouse layouts.
 */
val ConsumerRow = listOf(
        RowLayout(1.0, CS_Stop),
        RowLayout(1.0, CS_Scan_Pre_Track),
        RowLayout(1.0, CS_Fast_Rewind),
        RowLayout(1.0, CS_Play_Pause),
        RowLayout(1.0, CS_Fast_Forward),
        RowLayout(1.0, CS_Scan_Next_Track),
        RowLayout(1.0, CS_Mute),
        RowLayout(1.0, CS_Volume_Down),
        RowLayout(1.0, CS_Volume_Up),
        RowLayout(1.0, CS_DisplayBrightness_Dec),
        RowLayout(1.0, CS_DisplayBrightness_Inc),
)
val ControlButtonRow = listOf(
        RowLayout(1.0, KB_LeftShift),
        RowLayout(1.0, KB_LeftControl),
        RowLayout(1.0, KB_LeftGUI),
        RowLayout(1.0, KB_LeftAlt),
)
/**
 * Same four modifiers as ControlButtonRow with Alt and GUI swapped, matching the order in
 * abcRow6_us_mac.
 */
val ControlButtonRow_Mac = listOf(
        RowLayout(1.0, KB_LeftShift),
        RowLayout(1.0, KB_LeftControl),
        RowLayout(1.0, KB_LeftAlt),
        RowLayout(1.0, KB_LeftGUI),
)
/**
 * Mouse layouts put the consumer row above the modifier row.
 */
val mousePadWindows = listOf(
        ConsumerRow,
        ControlButtonRow,
)
val mousePadApple = listOf(
        ConsumerRow,
        ControlButtonRow_Mac,
)
