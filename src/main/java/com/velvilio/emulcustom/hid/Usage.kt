/*
 * Lists each usage the app can send with its usage page and id, and derives the report that
 * carries it from the page unless an entry names one. HidReport looks up a report's process by
 * that type, so the type decides whether KeyboardReport, MouseReport or ConsumerReport stores the
 * usage, or none does. keyInfo searches the key tables in KeyStatus for the entry, and getSubUsage
 * splits the pointer into its two axes. ctrlKeysUsage marks the modifiers, which the keyboard
 * report stores as bits rather than in key slots.
 */
package com.velvilio.emulcustom.hid

import com.velvilio.emulcustom.keyinfo.KeyInfo
import com.velvilio.emulcustom.keyinfo.KeyStatus

/**
 * The HID usages the app can send: usage page and usage id as in the HID Usage Tables, and the
 * report that carries them. Keyboard keys go in the keyboard report, buttons and the X, Y and wheel
 * axes of the generic desktop page in the mouse report, consumer keys in the consumer report.
 */
enum class Usage(
    val usage_page: UsagePage,
    val id: Int,
    val reportType: ReportType = when (usage_page) {
        /**
         * Every keyboard-page entry, modifiers included, goes to the keyboard report. Modifier ids
         * 0xE0 to 0xE7 become bits 0 to 7 of its first byte: KB_LeftShift, 0xE1, sets bit 1,
         * giving 0x02, and KB_RightGUI, 0xE7, gives 0x80. Other keys take the first free of six
         * slots, and a seventh key is refused.
         */
        UsagePage.Keyboard -> ReportType.Keyboard
        /**
         * Both pages share the mouse report. There a button id n sets bit n-1, so MOUSE_Bt3 gives
         * 0x04, while X, Y and the wheel are matched by entry, not by id. MOUSE_Composite_Pointer
         * also lands here, but MouseReport.set refuses it; its axes come from getSubUsage.
         * GD_Wireless_Button overrides this default with Undefined.
         */
        UsagePage.Button, UsagePage.GenericDesktop -> ReportType.Mouse
        /**
         * The consumer report holds one code at a time, written low byte first: CS_Volume_Up,
         * 0xE9, goes out as 0xE9 0x00, and setting another key replaces it.
         */
        UsagePage.Consumer -> ReportType.Consumer
        /**
         * ReportType.Undefined has no ReportInfo, so HidReport finds no process and setData and
         * removeData return null; this covers Undefined and GD_Wireless_Button.
         */
        UsagePage.Undefined -> ReportType.Undefined
    }
) {
    // Its page maps to the Undefined report, so it never reaches a keyboard slot, where 0 marks an
    // empty place.
    Undefined(UsagePage.Undefined, 0x00),

    KB_A(UsagePage.Keyboard, 0x04),
    KB_B(UsagePage.Keyboard, 0x05),
    KB_C(UsagePage.Keyboard, 0x06),
    KB_D(UsagePage.Keyboard, 0x07),
    KB_E(UsagePage.Keyboard, 0x08),
    KB_F(UsagePage.Keyboard, 0x09),
    KB_G(UsagePage.Keyboard, 0x0A),
    KB_H(UsagePage.Keyboard, 0x0B),
    KB_I(UsagePage.Keyboard, 0x0C),
    KB_J(UsagePage.Keyboard, 0x0D),
    KB_K(UsagePage.Keyboard, 0x0E),
    KB_L(UsagePage.Keyboard, 0x0F),
    KB_M(UsagePage.Keyboard, 0x10),
    KB_N(UsagePage.Keyboard, 0x11),
    KB_O(UsagePage.Keyboard, 0x12),
    KB_P(UsagePage.Keyboard, 0x13),
    KB_Q(UsagePage.Keyboard, 0x14),
    KB_R(UsagePage.Keyboard, 0x15),
    KB_S(UsagePage.Keyboard, 0x16),
    KB_T(UsagePage.Keyboard, 0x17),
    KB_U(UsagePage.Keyboard, 0x18),
    KB_V(UsagePage.Keyboard, 0x19),
    KB_W(UsagePage.Keyboard, 0x1A),
    KB_X(UsagePage.Keyboard, 0x1B),
    KB_Y(UsagePage.Keyboard, 0x1C),
    KB_Z(UsagePage.Keyboard, 0x1D),
    KB_1(UsagePage.Keyboard, 0x1E),
    KB_2(UsagePage.Keyboard, 0x1F),
    KB_3(UsagePage.Keyboard, 0x20),
    KB_4(UsagePage.Keyboard, 0x21),
    KB_5(UsagePage.Keyboard, 0x22),
    KB_6(UsagePage.Keyboard, 0x23),
    KB_7(UsagePage.Keyboard, 0x24),
    KB_8(UsagePage.Keyboard, 0x25),
    KB_9(UsagePage.Keyboard, 0x26),
    KB_0(UsagePage.Keyboard, 0x27),
    KB_Return(UsagePage.Keyboard, 0x28),
    KB_Escape(UsagePage.Keyboard, 0x29),
    KB_Backspace(UsagePage.Keyboard, 0x2A),
    KB_Tab(UsagePage.Keyboard, 0x2B),
    KB_Spacebar(UsagePage.Keyboard, 0x2C),
    KB_Minus(UsagePage.Keyboard, 0x2D),
    KB_Equal_and_Plus(UsagePage.Keyboard, 0x2E),
    KB_Bracket_Left(UsagePage.Keyboard, 0x2F),
    KB_Bracket_Right(UsagePage.Keyboard, 0x30),
    KB_Slash(UsagePage.Keyboard, 0x31),
    KB_Semicolon(UsagePage.Keyboard, 0x33),
    KB_Quotation(UsagePage.Keyboard, 0x34),
    KB_GraveAccent(UsagePage.Keyboard, 0x35),
    KB_Comma(UsagePage.Keyboard, 0x36),
    KB_Period(UsagePage.Keyboard, 0x37),
    KB_Division(UsagePage.Keyboard, 0x38),
    KB_CapsLock(UsagePage.Keyboard, 0x39),
    KB_F1(UsagePage.Keyboard, 0x3A),
    KB_F2(UsagePage.Keyboard, 0x3B),
    KB_F3(UsagePage.Keyboard, 0x3C),
    KB_F4(UsagePage.Keyboard, 0x3D),
    KB_F5(UsagePage.Keyboard, 0x3E),
    KB_F6(UsagePage.Keyboard, 0x3F),
    KB_F7(UsagePage.Keyboard, 0x40),
    KB_F8(UsagePage.Keyboard, 0x41),
    KB_F9(UsagePage.Keyboard, 0x42),
    KB_F10(UsagePage.Keyboard, 0x43),
    KB_F11(UsagePage.Keyboard, 0x44),
    KB_F12(UsagePage.Keyboard, 0x45),
    KB_PrintScreen(UsagePage.Keyboard, 0x46),
    KB_ScrollLock(UsagePage.Keyboard, 0x47),
    KB_Pause(UsagePage.Keyboard, 0x48),
    KB_Insert(UsagePage.Keyboard, 0x49),
    KB_Home(UsagePage.Keyboard, 0x4A),
    KB_PageUp(UsagePage.Keyboard, 0x4B),
    KB_Delete(UsagePage.Keyboard, 0x4C),
    KB_End(UsagePage.Keyboard, 0x4D),
    KB_PageDown(UsagePage.Keyboard, 0x4E),
    KB_RightArrow(UsagePage.Keyboard, 0x4F),
    KB_LeftArrow(UsagePage.Keyboard, 0x50),
    KB_DownArrow(UsagePage.Keyboard, 0x51),
    KB_UpArrow(UsagePage.Keyboard, 0x52),
    KP_NumLock_and_Clear(UsagePage.Keyboard, 0x53),
    KP_Division(UsagePage.Keyboard, 0x54),
    KP_Multiply(UsagePage.Keyboard, 0x55),
    KP_Minus(UsagePage.Keyboard, 0x56),
    KP_Plus(UsagePage.Keyboard, 0x57),
    KP_Enter(UsagePage.Keyboard, 0x58),
    KP_1_and_End(UsagePage.Keyboard, 0x59),
    KP_2_and_DownArrow(UsagePage.Keyboard, 0x5A),
    KP_3_and_PageDown(UsagePage.Keyboard, 0x5B),
    KP_4_and_LeftArrow(UsagePage.Keyboard, 0x5C),
    KP_5(UsagePage.Keyboard, 0x5D),
    KP_6_and_RightArrow(UsagePage.Keyboard, 0x5E),
    KP_7_and_Home(UsagePage.Keyboard, 0x5F),
    KP_8_and_UpArrow(UsagePage.Keyboard, 0x60),
    KP_9_and_PageUp(UsagePage.Keyboard, 0x61),
    KP_0_and_Insert(UsagePage.Keyboard, 0x62),
    KP_Period_and_Delete(UsagePage.Keyboard, 0x63),
    KB_Application(UsagePage.Keyboard, 0x65),
    KP_Equal(UsagePage.Keyboard, 0x67),
    KB_MAC_F13(UsagePage.Keyboard, 0x68),
    KB_MAC_F14(UsagePage.Keyboard, 0x69),
    KB_MAC_F15(UsagePage.Keyboard, 0x6A),
    KB_LeftControl(UsagePage.Keyboard, 0xE0),
    KB_LeftShift(UsagePage.Keyboard, 0xE1),
    KB_LeftAlt(UsagePage.Keyboard, 0xE2),
    KB_LeftGUI(UsagePage.Keyboard, 0xE3),
    KB_RightControl(UsagePage.Keyboard, 0xE4),
    KB_RightShift(UsagePage.Keyboard, 0xE5),
    KB_RightAlt(UsagePage.Keyboard, 0xE6),
    KB_RightGUI(UsagePage.Keyboard, 0xE7),

    MOUSE_Bt1(UsagePage.Button, 0x01),
    MOUSE_Bt2(UsagePage.Button, 0x02),
    MOUSE_Bt3(UsagePage.Button, 0x03),
    MOUSE_Composite_Pointer(UsagePage.GenericDesktop, 0x01),
    MOUSE_GD_X(UsagePage.GenericDesktop, 0x30),
    MOUSE_GD_Y(UsagePage.GenericDesktop, 0x31),
    MOUSE_GD_Z(UsagePage.GenericDesktop, 0x38),
    GD_Wireless_Button(UsagePage.GenericDesktop, 0xC6, ReportType.Undefined),

    CS_DisplayBrightness_Inc(UsagePage.Consumer, 0x6F),
    CS_DisplayBrightness_Dec(UsagePage.Consumer, 0x70),
    CS_Fast_Forward(UsagePage.Consumer, 0xB3),
    CS_Fast_Rewind(UsagePage.Consumer, 0xB4),
    CS_Scan_Next_Track(UsagePage.Consumer, 0xB5),
    CS_Scan_Pre_Track(UsagePage.Consumer, 0xB6),
    CS_Stop(UsagePage.Consumer, 0xB7),
    CS_Eject(UsagePage.Consumer, 0xB8),
    CS_Play_Pause(UsagePage.Consumer, 0xCD),
    CS_Mute(UsagePage.Consumer, 0xE2),
    CS_Volume_Up(UsagePage.Consumer, 0xE9),
    CS_Volume_Down(UsagePage.Consumer, 0xEA);

    /**
     * The key's labels and flags from the key tables of the current PC type, or null when no table
     * holds the usage.
     */
    val keyInfo: KeyInfo?
        get() = KeyStatus.keyInfoList.firstNotNullOfOrNull { list -> list.firstOrNull { it.usage == this } }

    /**
     * The pointer stands for its X (0) and Y (1) axes; other usages have none.
     */
    fun getSubUsage(index: Int): Usage? =
        if (this == MOUSE_Composite_Pointer) listOf(MOUSE_GD_X, MOUSE_GD_Y).getOrNull(index) else null
}

/**
 * The eight modifier keys, which take bits of the keyboard report's first byte.
 */
val ctrlKeysUsage = listOf(
    Usage.KB_LeftControl, Usage.KB_LeftShift, Usage.KB_LeftAlt, Usage.KB_LeftGUI,
    Usage.KB_RightControl, Usage.KB_RightShift, Usage.KB_RightAlt, Usage.KB_RightGUI
)
