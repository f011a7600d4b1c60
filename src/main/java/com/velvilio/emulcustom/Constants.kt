/*
 * Holds compile-time keys and limits shared across the app: argument names, action and extra
 * strings, preference keys, and numeric bounds for mouse sensitivity and vibration amplitude.
 * GlobalSetting.init reads several of these preference keys and enforces the sensitivity and
 * amplitude bounds on stored values.
 */
package com.velvilio.emulcustom

object Constants {
    const val TOUCH_CLICK_INTERVAL = 300L
    const val TOUCH_LONGCLICK_INTERVAL = 600L


    const val ARG_KEYBOARD_TYPE = "keyboard_type"
    const val ARG_CUSTOMPAGE_ID = "custompage_id"
    const val ARG_CUSTOM_BUTTON_ID = "custom_button_id"
    const val ARG_CUSTOM_BUTTON_TYPE_INDEX = "custom_button_type_index"

    const val USER_CHANGE_UITYPE = "emulcustom.change_keybtn_uitype"
    const val USER_CHANGE_PCTYPE = "emulcustom.keyboard_pc_type"
    const val USER_CHANGE_LEDSTATUS = "emulcustom.get.ledstatus"
    const val USER_PRESS_SHIFTBUTTON = "emulcustom.key_action_pressshift"

    const val USER_CUSTOMBUTTON_APPEND = "emulcustom.ui.append_custom_button"
    const val USER_CUSTOMBUTTON_UPDATE = "emulcustom.ui.update_custom_button"

    const val NOTIFY_LOAD_CSTPAGE = "emulcustom.notify_load_cstpage"
    const val NOTIFY_OPEN_KEYBOARD = "emulcustom.notify_open_keyboard"
    const val NOTIFY_CLOSE_KEYBOARD = "emulcustom.notify_close_keyboard"

    const val NOTIFY_RECORD_START = "emulcustom.notify_reocrd_start"
    const val NOTIFY_RECORD_STOP = "emulcustom.notify_reocrd_stop"
    const val NOTIFY_RECORD_FINISH = "emulcustom.notify_reocrd_finish"

    const val NOTIFY_CSTLIST_UPDATE = "emulcustom.notify_cstlist_update"

    const val EXTRA_VALUEPARA = "emulcustom.extra.para.value"
    const val EXTRA_STATUSPARA = "emulcustom.extra.para.status"
    const val EXTRA_THIRDPARA = "emulcustom.extra.para.third"

    const val Is_Huawei_phone = false

    const val KnobStep = 16
    const val WheelStep = 20
    /**
     * Integer division: 255 / 16 gives 15, not 15.9, so changing KnobStep changes this maximum
     * with it.
     */
    const val MaxValue_Wheel = 255 / KnobStep
    const val SAMPLING_CONN_INTERVAL = 10


    const val REQ_DEFINED_BLUETOOTH = 403
    const val REQ_DEFINED_BLESCAN = 404


    //Preferences
    const val PREFS_KB_UITYPE = "KB_UI_TYPE"
    const val PREFS_KB_PCTYPE = "KB_PCTYPE"

    const val PREFS_SENS_MOUSE = "KB_SENS_MOUSE"
    /**
     * GlobalSetting.init resets any stored sensitivity outside 10..100 to the default of 30 and
     * writes 30 back.
     */
    const val sensitivityMax = 100
    const val sensitivityMin = 10
    const val sensitivityDefault = 30

    /**
     * GlobalSetting.init loads cstPageId from this key and falls back to 0 when nothing is stored.
     */
    const val PREFS_LASTDECK_ID = "EMULCUSTOM_DECK_ID_DEFAULT"

    /**
     * GlobalSetting.init reads this key into soundenable, defaulting to true.
     */
    const val PREFS_SOUND_ENANBLE = "KB_SOUND_ENBALE"
    const val PREFS_VIBRATE_AMPLITUDE = "KB_VIBRATE_AMPLITUDE"
    /**
     * A stored amplitude outside 0..255 is replaced by 128 in GlobalSetting.init, and 128 is
     * saved.
     */
    const val amplitudeDefault = 128
    const val amplitudeMax = 255

    const val PREFS_VELVILIO_ADDRESS = "STICK_ADDRESS"

    const val PREFS_PERMISSION_ENABLE = "PERMISSION_ENABLE"

    const val PREFS_SHOP_LINK = "SHOP_LINK"

    const val PREFS_VELVILIO_MODEL_NUMBER = "VELVILIO_MODEL_NUMBER"
    const val PREFS_VELVILIO_SERIAL_NUMBER = "VELVILIO_SERIAL_NUMBER"
    const val PREFS_VELVILIO_FIRMWARE_VER = "VELVILIO_FIRMWARE_VER"
    const val PREFS_VELVILIO_HARDWARE_VER = "VELVILIO_HARDWARE_VER"
    const val PREFS_VELVILIO_SYSTEM_ID6 = "VELVILIO_SYSTEM_ID6"
    const val PREFS_VELVILIO_SYSTEM_ID7 = "VELVILIO_SYSTEM_ID7"


    const val shoplinkchina = "https://item.taobao.com/item.htm?id=100000000000"
}
