/*
 * Holds the static tables that tie each HID usage to how its key behaves and what it shows, for a
 * standard US layout and for an Apple US layout. Each KeyInfo pairs a Usage with one of the
 * KeyType presets declared here, and carries up to four label strings and a drawable id. Each
 * preset is built from one mode constant and a set of flags, and many entries share the same
 * preset instance. The flags of the chosen preset line up with how many strings an entry passes:
 * altGrEnable presets get four, the other shiftEnable presets get two, and the rest get one. Apart
 * from building these objects, the file computes nothing.
 */
package com.velvilio.emulcustom.keyinfo

import com.velvilio.emulcustom.R
import com.velvilio.emulcustom.hid.Usage

/**
 * One key of the tables below: its usage, how it behaves, its labels (plain, shifted, AltGr and
 * shifted AltGr) and its icon, 0 for none.
 */
class KeyInfo(
    val usage: Usage,
    val keytype: KeyType,
    val primary: String,
    val secondary: String = primary,
    val altgr: String = primary,
    val shiftaltgr: String = secondary,
    iconId: Int = 0
) {
    /**
     * The constructor parameter iconId is not itself a property, so its value is read only through
     * res. Entries name R.drawable ids; for example KB_RightArrow in keyInfoUs gets
     * R.drawable.svg_arrow_right. Entries that leave iconId out, such as KB_Escape in both lists,
     * keep 0 for no icon. A usage can have an icon in one list and none in the other: KB_Return
     * has ic_enter only in keyInfoUsApple, and the four arrow keys have icons only in keyInfoUs.
     */
    val res: Int = iconId
}

/**
 * KeyNormal, KeyScroll and KeyOneShot are the mode values passed as the first KeyType argument.
 * Every preset below passes KeyNormal except FuncOneShot, which passes KeyOneShot. Because they
 * are const vals, their values are inlined wherever they are used.
 */
const val KeyNormal = 0
const val KeyScroll = 1
/**
 * Only FuncOneShot passes this mode, so every entry with this mode is one of the consumer usages
 * in keyInfoUs.
 */
const val KeyOneShot = 2



/**
 * capsKey is true only here and in FuncAltGrCpas, and both presets are given only to the letter
 * keys A–Z. Digits and punctuation use FuncNoCaps or FuncAltGr, so Caps Lock never selects their
 * second string.
 */
val FuncCaps = KeyType(
    KeyNormal, controlKey = false,
    holdKey = false, ledEnable = false,
    shiftEnable = true, capsKey = true, numKey = false,
    altGrEnable = false
)
/**
 * Same as FuncCaps except capsKey is false. The second string is the shifted symbol, for example
 * KB_1 gives "1" and "!".
 */
val FuncNoCaps = KeyType(
    KeyNormal, controlKey = false,
    holdKey = false, ledEnable = false,
    shiftEnable = true, capsKey = false, numKey = false,
    altGrEnable = false
)
/**
 * The only preset with numKey = true. Its entries put the navigation label first and the
 * digit second, for example KP_1_and_End gives "End" and "1". keyInfoUsApple maps the same usages
 * with FuncSingle and the digit alone.
 */
val FuncInPad = KeyType(
    KeyNormal, controlKey = false,
    holdKey = false, ledEnable = false,
    shiftEnable = true, capsKey = false, numKey = true,
    altGrEnable = false
)

/**
 * altGrEnable presets take two more strings after the shifted one, for example
 * KB_A gives "a", "A", "å", "Å". With capsKey true, this preset is used only for letters.
 */
val FuncAltGrCpas = KeyType(
    KeyNormal, controlKey = false,
    holdKey = false, ledEnable = false,
    shiftEnable = true, capsKey = true, numKey = false, altGrEnable = true
)
/**
 * Same as FuncAltGrCpas but with capsKey false. It is used for digits and punctuation, for
 * example KB_2 gives "2", "@", "™", "€".
 */
val FuncAltGr = KeyType(
    KeyNormal, controlKey = false,
    holdKey = false, ledEnable = false,
    shiftEnable = true, capsKey = false, numKey = false, altGrEnable = true
)

/**
 * controlKey is true but holdKey and shiftEnable are false. Used for Enter, Esc, function and
 * navigation keys, and mouse buttons.
 */
val FuncControl = KeyType(
    KeyNormal, controlKey = true,
    holdKey = false, ledEnable = false,
    shiftEnable = false, capsKey = false, numKey = false,
    altGrEnable = false
)
/**
 * The only preset with holdKey = true. It is given to all eight Ctrl, Shift, Alt and GUI usages in
 * both lists and to nothing else.
 */
val FuncCtrlHold = KeyType(
    KeyNormal, controlKey = true,
    holdKey = true, ledEnable = false,
    shiftEnable = false, capsKey = false, numKey = false,
    altGrEnable = false
)
/**
 * FuncControl plus ledEnable = true. In keyInfoUs it covers only CapsLock, ScrollLock and NumLock.
 * keyInfoUsApple keeps it for CapsLock but maps NumLock to FuncControl with the label "clear".
 */
val FuncWithLed = KeyType(
    KeyNormal, controlKey = true,
    holdKey = false, ledEnable = true,
    shiftEnable = false, capsKey = false, numKey = false,
    altGrEnable = false
)
/**
 * All flags are false, so shiftEnable is false even though its entries carry a text. Examples are
 * Spacebar, the keypad operators and the mouse X, Y and Z axes.
 */
val FuncSingle = KeyType(
    KeyNormal, controlKey = false,
    holdKey = false, ledEnable = false,
    shiftEnable = false, capsKey = false, numKey = false,
    altGrEnable = false
)
/**
 * The only preset with mode KeyOneShot. All seven flags (controlKey, holdKey, ledEnable,
 * shiftEnable, capsKey, numKey and altGrEnable) are false, so each of its entries passes a single
 * label. In keyInfoUs it goes to the eleven consumer usages from CS_Mute through CS_Play_Pause and
 * to nothing else. keyInfoUsApple does not use it at all: CS_Eject there is a FuncControl entry.
 */
val FuncOneShot = KeyType(
    KeyOneShot, controlKey = false,
    holdKey = false, ledEnable = false,
    shiftEnable = false, capsKey = false, numKey = false,
    altGrEnable = false
)


/**
 * Standard US table. The constructor defaults fill in the strings an entry leaves out. Secondary
 * copies primary, altgr copies primary, and shiftaltgr copies secondary. So KeyInfo(KB_1,
 * FuncNoCaps, "1", "!") ends with altgr "1" and shiftaltgr "!", and KB_Escape with only "Esc"
 * holds "Esc" in all four slots. Letters come in alphabetical order with FuncCaps, and digits and
 * punctuation use FuncNoCaps. Keypad digits use FuncInPad, and the eight modifiers use
 * FuncCtrlHold. Mouse buttons use FuncControl, the mouse axes use FuncSingle, and the consumer
 * keys come last with FuncOneShot. No entry in this list passes an AltGr string.
 */
val keyInfoUs = listOf(
    KeyInfo(Usage.KB_A, FuncCaps, "a", "A"),
    KeyInfo(Usage.KB_B, FuncCaps, "b", "B"),
    KeyInfo(Usage.KB_C, FuncCaps, "c", "C"),
    KeyInfo(Usage.KB_D, FuncCaps, "d", "D"),
    KeyInfo(Usage.KB_E, FuncCaps, "e", "E"),
    KeyInfo(Usage.KB_F, FuncCaps, "f", "F"),
    KeyInfo(Usage.KB_G, FuncCaps, "g", "G"),
    KeyInfo(Usage.KB_H, FuncCaps, "h", "H"),
    KeyInfo(Usage.KB_I, FuncCaps, "i", "I"),
    KeyInfo(Usage.KB_J, FuncCaps, "j", "J"),
    KeyInfo(Usage.KB_K, FuncCaps, "k", "K"),
    KeyInfo(Usage.KB_L, FuncCaps, "l", "L"),
    KeyInfo(Usage.KB_M, FuncCaps, "m", "M"),
    KeyInfo(Usage.KB_N, FuncCaps, "n", "N"),
    KeyInfo(Usage.KB_O, FuncCaps, "o", "O"),
    KeyInfo(Usage.KB_P, FuncCaps, "p", "P"),
    KeyInfo(Usage.KB_Q, FuncCaps, "q", "Q"),
    KeyInfo(Usage.KB_R, FuncCaps, "r", "R"),
    KeyInfo(Usage.KB_S, FuncCaps, "s", "S"),
    KeyInfo(Usage.KB_T, FuncCaps, "t", "T"),
    KeyInfo(Usage.KB_U, FuncCaps, "u", "U"),
    KeyInfo(Usage.KB_V, FuncCaps, "v", "V"),
    KeyInfo(Usage.KB_W, FuncCaps, "w", "W"),
    KeyInfo(Usage.KB_X, FuncCaps, "x", "X"),
    KeyInfo(Usage.KB_Y, FuncCaps, "y", "Y"),
    KeyInfo(Usage.KB_Z, FuncCaps, "z", "Z"),
    KeyInfo(Usage.KB_1, FuncNoCaps, "1", "!"),
    KeyInfo(Usage.KB_2, FuncNoCaps, "2", "@"),
    KeyInfo(Usage.KB_3, FuncNoCaps, "3", "#"),
    KeyInfo(Usage.KB_4, FuncNoCaps, "4", "$"),
    KeyInfo(Usage.KB_5, FuncNoCaps, "5", "%"),
    KeyInfo(Usage.KB_6, FuncNoCaps, "6", "^"),
    KeyInfo(Usage.KB_7, FuncNoCaps, "7", "&"),
    KeyInfo(Usage.KB_8, FuncNoCaps, "8", "*"),
    KeyInfo(Usage.KB_9, FuncNoCaps, "9", "("),
    KeyInfo(Usage.KB_0, FuncNoCaps, "0", ")"),
    KeyInfo(Usage.KB_Return, FuncControl, "Enter"),
    KeyInfo(Usage.KB_Escape, FuncControl, "Esc"),
    KeyInfo(Usage.KB_Backspace, FuncControl, "BackSpace"),
    KeyInfo(Usage.KB_Tab, FuncControl, "Tab"),
    KeyInfo(Usage.KB_Spacebar, FuncSingle, " "),
    KeyInfo(Usage.KB_Minus, FuncNoCaps, "-", "_"),
    KeyInfo(Usage.KB_Equal_and_Plus, FuncNoCaps, "=", "+"),
    KeyInfo(Usage.KB_Bracket_Left, FuncNoCaps, "[", "{"),
    KeyInfo(Usage.KB_Bracket_Right, FuncNoCaps, "]", "}"),
    KeyInfo(Usage.KB_Slash, FuncNoCaps, "\\", "|"),
    KeyInfo(Usage.KB_Semicolon, FuncNoCaps, ";", ":"),
    KeyInfo(Usage.KB_Quotation, FuncNoCaps, "'", "\""),
    KeyInfo(Usage.KB_GraveAccent, FuncNoCaps, "`", "~"),
    KeyInfo(Usage.KB_Comma, FuncNoCaps, ",", "<"),
    KeyInfo(Usage.KB_Period, FuncNoCaps, ".", ">"),
    KeyInfo(Usage.KB_Division, FuncNoCaps, "/", "?"),
    KeyInfo(Usage.KB_CapsLock, FuncWithLed, "Caps"),
    KeyInfo(Usage.KB_F1, FuncControl, "F1"),
    KeyInfo(Usage.KB_F2, FuncControl, "F2"),
    KeyInfo(Usage.KB_F3, FuncControl, "F3"),
    KeyInfo(Usage.KB_F4, FuncControl, "F4"),
    KeyInfo(Usage.KB_F5, FuncControl, "F5"),
    KeyInfo(Usage.KB_F6, FuncControl, "F6"),
    KeyInfo(Usage.KB_F7, FuncControl, "F7"),
    KeyInfo(Usage.KB_F8, FuncControl, "F8"),
    KeyInfo(Usage.KB_F9, FuncControl, "F9"),
    KeyInfo(Usage.KB_F10, FuncControl, "F10"),
    KeyInfo(Usage.KB_F11, FuncControl, "F11"),
    KeyInfo(Usage.KB_F12, FuncControl, "F12"),
    KeyInfo(Usage.KB_PrintScreen, FuncControl, "PrtSc"),
    KeyInfo(Usage.KB_ScrollLock, FuncWithLed, "ScrLk"),
    KeyInfo(Usage.KB_Pause, FuncControl, "Pause"),
    KeyInfo(Usage.KB_Insert, FuncControl, "Ins"),
    KeyInfo(Usage.KB_Home, FuncControl, "Home"),
    KeyInfo(Usage.KB_PageUp, FuncControl, "PgUp"),
    KeyInfo(Usage.KB_Delete, FuncControl, "Del"),
    KeyInfo(Usage.KB_End, FuncControl, "End"),
    KeyInfo(Usage.KB_PageDown, FuncControl, "PgDn"),
    KeyInfo(Usage.KB_RightArrow, FuncControl, "→", iconId = R.drawable.svg_arrow_right),
    KeyInfo(Usage.KB_LeftArrow, FuncControl, "←", iconId = R.drawable.svg_arrow_left),
    KeyInfo(Usage.KB_DownArrow, FuncControl, "↓", iconId = R.drawable.svg_arrow_down),
    KeyInfo(Usage.KB_UpArrow, FuncControl, "↑", iconId = R.drawable.svg_arrow_up),
    KeyInfo(Usage.KP_NumLock_and_Clear, FuncWithLed, "Num"),
    KeyInfo(Usage.KP_Division, FuncSingle, "/"),
    KeyInfo(Usage.KP_Multiply, FuncSingle, "*"),
    KeyInfo(Usage.KP_Minus, FuncSingle, "-"),
    KeyInfo(Usage.KP_Plus, FuncSingle, "+"),
    KeyInfo(Usage.KP_Enter, FuncControl, "Enter", iconId = R.drawable.ic_enter),
    KeyInfo(Usage.KP_1_and_End, FuncInPad, "End", "1"),
    KeyInfo(Usage.KP_2_and_DownArrow, FuncInPad, "↓", "2"),
    KeyInfo(Usage.KP_3_and_PageDown, FuncInPad, "PgDn", "3"),
    KeyInfo(Usage.KP_4_and_LeftArrow, FuncInPad, "←", "4"),
    KeyInfo(Usage.KP_5, FuncInPad, "", "5"),
    KeyInfo(Usage.KP_6_and_RightArrow, FuncInPad, "→", "6"),
    KeyInfo(Usage.KP_7_and_Home, FuncInPad, "Home", "7"),
    KeyInfo(Usage.KP_8_and_UpArrow, FuncInPad, "↑", "8"),
    KeyInfo(Usage.KP_9_and_PageUp, FuncInPad, "PgUp", "9"),
    KeyInfo(Usage.KP_0_and_Insert, FuncInPad, "Ins", "0"),
    KeyInfo(Usage.KP_Period_and_Delete, FuncInPad, "Del", "."),
    KeyInfo(Usage.KB_Application, FuncControl, "Menu", iconId = R.drawable.ic_menu),

    KeyInfo(Usage.KB_LeftControl, FuncCtrlHold, "Ctrl"),
    KeyInfo(Usage.KB_LeftShift, FuncCtrlHold, "Shift"),
    KeyInfo(Usage.KB_RightControl, FuncCtrlHold, "Ctrl"),
    KeyInfo(Usage.KB_RightShift, FuncCtrlHold, "Shift"),
    KeyInfo(Usage.KB_LeftAlt, FuncCtrlHold, "Alt"),
    KeyInfo(Usage.KB_LeftGUI, FuncCtrlHold, "Win", iconId = R.drawable.ic_windows),
    KeyInfo(Usage.KB_RightAlt, FuncCtrlHold, "Alt"),
    KeyInfo(Usage.KB_RightGUI, FuncCtrlHold, "Win", iconId = R.drawable.ic_windows),

    KeyInfo(Usage.MOUSE_Bt1, FuncControl, "MouseLeft", iconId = R.drawable.svg_mouseleft),
    KeyInfo(Usage.MOUSE_Bt2, FuncControl, "MouseRight", iconId = R.drawable.svg_mouseright),
    KeyInfo(Usage.MOUSE_Bt3, FuncControl, "MouseMid", iconId = R.drawable.svg_mousemid),
    KeyInfo(Usage.MOUSE_GD_X, FuncSingle, "MouseMove"),
    KeyInfo(Usage.MOUSE_GD_Y, FuncSingle, "MouseMove"),
    KeyInfo(Usage.MOUSE_GD_Z, FuncSingle, "MouseWheel"),

    KeyInfo(Usage.CS_Mute, FuncOneShot, "Mute", iconId = R.drawable.svg_volume_mute),
    KeyInfo(Usage.CS_Volume_Up, FuncOneShot, "Vol+", iconId = R.drawable.svg_volume_up),
    KeyInfo(Usage.CS_Volume_Down, FuncOneShot, "Vol-", iconId = R.drawable.svg_volume_down),
    KeyInfo(
        Usage.CS_DisplayBrightness_Inc,
        FuncOneShot,
        "Bright+",
        iconId = R.drawable.svg_brightness_up
    ),
    KeyInfo(
        Usage.CS_DisplayBrightness_Dec,
        FuncOneShot,
        "Bright-",
        iconId = R.drawable.svg_brightness_down
    ),
    KeyInfo(Usage.CS_Fast_Forward, FuncOneShot, "Forward", iconId = R.drawable.svg_media_forward),
    KeyInfo(Usage.CS_Fast_Rewind, FuncOneShot, "Rewind", iconId = R.drawable.svg_media_rewind),
    KeyInfo(Usage.CS_Scan_Next_Track, FuncOneShot, "Next", iconId = R.drawable.svg_media_nexttrack),
    KeyInfo(Usage.CS_Scan_Pre_Track, FuncOneShot, "Pre", iconId = R.drawable.svg_media_pretrack),
    KeyInfo(Usage.CS_Stop, FuncOneShot, "Stop", iconId = R.drawable.svg_media_stop),
    KeyInfo(Usage.CS_Play_Pause, FuncOneShot, "Play", iconId = R.drawable.svg_media_playpause),
)

/**
 * Apple US table. The printable keys run in keyboard row order: grave accent, the digits, minus
 * and equal, then Q to P, A to L and Z to M, each row followed by its punctuation. Every one of
 * these entries passes all four strings. Word labels such as "enter", "esc" and "ctrl" are lower
 * case. A single label is copied into the other three slots as in keyInfoUs, so KB_Escape gives
 * "esc" four times. Keypad digits use FuncSingle with the digit only. KP_Equal, KB_MAC_F13 to F15
 * and CS_Eject appear only in this list. F14 and F15 carry brightness icons but use FuncControl.
 */
val keyInfoUsApple = listOf(
    KeyInfo(Usage.KB_GraveAccent, FuncAltGr, "`", "~", "`", "`"),
    KeyInfo(Usage.KB_1, FuncAltGr, "1", "!", "¡", "⁄"),
    KeyInfo(Usage.KB_2, FuncAltGr, "2", "@", "™", "€"),
    KeyInfo(Usage.KB_3, FuncAltGr, "3", "#", "£", "‹"),
    KeyInfo(Usage.KB_4, FuncAltGr, "4", "$", "¢", "›"),
    KeyInfo(Usage.KB_5, FuncAltGr, "5", "%", "∞", "ﬁ"),
    KeyInfo(Usage.KB_6, FuncAltGr, "6", "^", "§", "ﬂ"),
    KeyInfo(Usage.KB_7, FuncAltGr, "7", "&", "¶", "‡"),
    KeyInfo(Usage.KB_8, FuncAltGr, "8", "*", "•", "°"),
    KeyInfo(Usage.KB_9, FuncAltGr, "9", "(", "ª", "·"),
    KeyInfo(Usage.KB_0, FuncAltGr, "0", ")", "º", "‚"),
    KeyInfo(Usage.KB_Minus, FuncAltGr, "-", "_", "–", "—"),
    KeyInfo(Usage.KB_Equal_and_Plus, FuncAltGr, "=", "+", "≠", "±"),
    KeyInfo(Usage.KB_Q, FuncAltGrCpas, "q", "Q", "œ", "Œ"),
    KeyInfo(Usage.KB_W, FuncAltGrCpas, "w", "W", "∑", "„"),
    KeyInfo(Usage.KB_E, FuncAltGrCpas, "e", "E", "´", "´"),
    KeyInfo(Usage.KB_R, FuncAltGrCpas, "r", "R", "®", "‰"),
    KeyInfo(Usage.KB_T, FuncAltGrCpas, "t", "T", "†", "ˇ"),
    KeyInfo(Usage.KB_Y, FuncAltGrCpas, "y", "Y", "¥", "Á"),
    KeyInfo(Usage.KB_U, FuncAltGrCpas, "u", "U", "¨", "¨"),
    KeyInfo(Usage.KB_I, FuncAltGrCpas, "i", "I", "ˆ", "ˆ"),
    KeyInfo(Usage.KB_O, FuncAltGrCpas, "o", "O", "ø", "Ø"),
    KeyInfo(Usage.KB_P, FuncAltGrCpas, "p", "P", "π", "∏"),
    KeyInfo(Usage.KB_Bracket_Left, FuncAltGr, "[", "{", "“", "”"),
    KeyInfo(Usage.KB_Bracket_Right, FuncAltGr, "]", "}", "‘", "’"),
    KeyInfo(Usage.KB_Slash, FuncAltGr, "\\", "|", "«", "»"),
    KeyInfo(Usage.KB_A, FuncAltGrCpas, "a", "A", "å", "Å"),
    KeyInfo(Usage.KB_S, FuncAltGrCpas, "s", "S", "ß", "Í"),
    KeyInfo(Usage.KB_D, FuncAltGrCpas, "d", "D", "∂", "Î"),
    KeyInfo(Usage.KB_F, FuncAltGrCpas, "f", "F", "ƒ", "Ï"),
    KeyInfo(Usage.KB_G, FuncAltGrCpas, "g", "G", "©", "˝"),
    KeyInfo(Usage.KB_H, FuncAltGrCpas, "h", "H", "˙", "Ó"),
    KeyInfo(Usage.KB_J, FuncAltGrCpas, "j", "J", "∆", "Ô"),
    KeyInfo(Usage.KB_K, FuncAltGrCpas, "k", "K", "˚", "\ud83c\udf4e"),
    KeyInfo(Usage.KB_L, FuncAltGrCpas, "l", "L", "¬", "Ò"),
    KeyInfo(Usage.KB_Semicolon, FuncAltGr, ";", ":", "…", "Ú"),
    KeyInfo(Usage.KB_Quotation, FuncAltGr, "'", "\"", "æ", "Æ"),
    KeyInfo(Usage.KB_Z, FuncAltGrCpas, "z", "Z", "Ω", "¸"),
    KeyInfo(Usage.KB_X, FuncAltGrCpas, "x", "X", "≈", "˛"),
    KeyInfo(Usage.KB_C, FuncAltGrCpas, "c", "C", "ç", "Ç"),
    KeyInfo(Usage.KB_V, FuncAltGrCpas, "v", "V", "√", "◊"),
    KeyInfo(Usage.KB_B, FuncAltGrCpas, "b", "B", "∫", "ı"),
    KeyInfo(Usage.KB_N, FuncAltGrCpas, "n", "N", "˜", "˜"),
    KeyInfo(Usage.KB_M, FuncAltGrCpas, "m", "M", "µ", "Â"),
    KeyInfo(Usage.KB_Comma, FuncAltGr, ",", "<", "≤", "¯"),
    KeyInfo(Usage.KB_Period, FuncAltGr, ".", ">", "≥", "˘"),
    KeyInfo(Usage.KB_Division, FuncAltGr, "/", "?", "÷", "¿"),
    KeyInfo(Usage.KB_Return, FuncControl, "enter", iconId = R.drawable.ic_enter),
    KeyInfo(Usage.KB_Escape, FuncControl, "esc"),
    KeyInfo(Usage.KB_Backspace, FuncControl, "back", iconId = R.drawable.ic_back),
    KeyInfo(Usage.KB_Tab, FuncControl, "tab", iconId = R.drawable.ic_tab),
    KeyInfo(Usage.KB_CapsLock, FuncWithLed, "caps"),
    KeyInfo(Usage.KB_Insert, FuncControl, "ins"),
    KeyInfo(Usage.KB_Home, FuncControl, "home"),
    KeyInfo(Usage.KB_PageUp, FuncControl, "pgup"),
    KeyInfo(Usage.KB_Delete, FuncControl, "delete", iconId = R.drawable.ic_delete),
    KeyInfo(Usage.KB_End, FuncControl, "end"),
    KeyInfo(Usage.KB_PageDown, FuncControl, "pgdn"),
    KeyInfo(Usage.KB_RightArrow, FuncControl, "→"),
    KeyInfo(Usage.KB_LeftArrow, FuncControl, "←"),
    KeyInfo(Usage.KB_DownArrow, FuncControl, "↓"),
    KeyInfo(Usage.KB_UpArrow, FuncControl, "↑"),
    KeyInfo(Usage.KP_NumLock_and_Clear, FuncControl, "clear", iconId = R.drawable.ic_clear),
    KeyInfo(Usage.KP_Enter, FuncControl, "enter", iconId = R.drawable.ic_enter),
    KeyInfo(Usage.KP_1_and_End, FuncSingle, "1"),
    KeyInfo(Usage.KP_2_and_DownArrow, FuncSingle, "2"),
    KeyInfo(Usage.KP_3_and_PageDown, FuncSingle, "3"),
    KeyInfo(Usage.KP_4_and_LeftArrow, FuncSingle, "4"),
    KeyInfo(Usage.KP_5, FuncSingle, "5"),
    KeyInfo(Usage.KP_6_and_RightArrow, FuncSingle, "6"),
    KeyInfo(Usage.KP_7_and_Home, FuncSingle, "7"),
    KeyInfo(Usage.KP_8_and_UpArrow, FuncSingle, "8"),
    KeyInfo(Usage.KP_9_and_PageUp, FuncSingle, "9"),
    KeyInfo(Usage.KP_0_and_Insert, FuncSingle, "0"),
    KeyInfo(Usage.KP_Period_and_Delete, FuncSingle, "."),
    KeyInfo(Usage.KP_Equal, FuncSingle, "="),
    KeyInfo(Usage.KB_MAC_F13, FuncControl, "F13"),
    KeyInfo(Usage.KB_MAC_F14, FuncControl, "F14", iconId = R.drawable.svg_brightness_down),
    KeyInfo(Usage.KB_MAC_F15, FuncControl, "F15", iconId = R.drawable.svg_brightness_up),

    KeyInfo(Usage.KB_LeftControl, FuncCtrlHold, "ctrl", iconId = R.drawable.ic_control),
    KeyInfo(Usage.KB_LeftShift, FuncCtrlHold, "shift", iconId = R.drawable.ic_shift),
    KeyInfo(Usage.KB_LeftAlt, FuncCtrlHold, "opt", iconId = R.drawable.ic_option),
    KeyInfo(Usage.KB_LeftGUI, FuncCtrlHold, "cmd", iconId = R.drawable.ic_command),
    KeyInfo(Usage.KB_RightControl, FuncCtrlHold, "ctrl", iconId = R.drawable.ic_control),
    KeyInfo(Usage.KB_RightShift, FuncCtrlHold, "shift", iconId = R.drawable.ic_shift),
    KeyInfo(Usage.KB_RightAlt, FuncCtrlHold, "opt", iconId = R.drawable.ic_option),
    KeyInfo(Usage.KB_RightGUI, FuncCtrlHold, "cmd", iconId = R.drawable.ic_command),
    KeyInfo(Usage.CS_Eject, FuncControl, "eject", iconId = R.drawable.ic_eject),
)
