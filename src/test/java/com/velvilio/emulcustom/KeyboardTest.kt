/*
 * Taps, holds and lifts keys on the keyboard and keypad pages, then checks both the labels shown
 * and the keyboard reports the linked dongle receives, each report written as hex.
 */
package com.velvilio.emulcustom

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvilio.emulcustom.ble.GattInfo
import com.velvilio.emulcustom.keyinfo.KeyStatus
import com.velvilio.emulcustom.keyinfo.PcType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class KeyboardTest : AppTest() {
    /**
     * Every report written to the keyboard characteristic, in order, as space-separated hex bytes.
     */
    private fun keyboardReports() = dongle.reports(GattInfo.REPORT_KEYBOARD).map { hex(it) }

    /**
     * Touch down and touch up are split so that a key can stay held while other keys are tapped;
     * each ends with run() so the app reacts before the next step.
     */
    private fun hold(key: View) = touch(key, MotionEvent.ACTION_DOWN).also { run() }
    private fun lift(key: View) = touch(key, MotionEvent.ACTION_UP).also { run() }
    /**
     * Only shown text counts, so a label that is present but hidden does not match.
     */
    private fun label(page: View, text: String) = find(page) { it is TextView && it.text.toString() == text && it.isShown }

    @Test
    fun abcKeysSendPressAndReleaseWithHeldModifiers() {
        startLinked()
        val abc = page(0)
        val shift = key(abc, "Shift")
        hold(shift)
        assertNotNull("Shift shows the capitals", label(abc, "A"))
        tap(key(abc, "A"))
        lift(shift)
        assertNotNull(label(abc, "a"))
        // Four reports: Shift alone sets the first byte, A adds a key in the third byte, lifting A
        // empties that slot, and lifting Shift clears the rest.
        assertEquals(
            listOf("02 00 00 00 00 00 00 00", "02 00 04 00 00 00 00 00", "02 00 00 00 00 00 00 00", "00 00 00 00 00 00 00 00"),
            keyboardReports()
        )
    }

    @Test
    fun keypadKeysSendReportsAndNumLockSwitchesTheirLabels() {
        startLinked()
        val pad = page(1)
        assertNotNull(label(pad, "\u2193"))
        tap(key(pad, "Num"))
        assertTrue(KeyStatus.numlockLed())
        assertNull(label(pad, "\u2193"))
        assertNotNull(label(pad, "2"))
        tap(key(pad, "1"))
        // The first pair is Num pressed and released; the second is the key labelled 1 under Num
        // Lock.
        assertEquals(
            listOf("00 00 53 00 00 00 00 00", "00 00 00 00 00 00 00 00", "00 00 59 00 00 00 00 00", "00 00 00 00 00 00 00 00"),
            keyboardReports()
        )
    }

    @Test
    fun capsLockAndShiftChooseTheLabelsAsTheWindowsPcDoes() {
        startLinked()
        val abc = page(0)
        tap(key(abc, "Caps"))
        assertNotNull("Caps Lock gives capitals", label(abc, "Q"))
        assertNotNull("but not the shifted digits", label(abc, "1"))
        hold(key(abc, "Shift"))
        assertNotNull("Shift with Caps Lock gives small letters on Windows", label(abc, "q"))
        assertNotNull(label(abc, "!"))
    }

    @Test
    fun onMacOsOptionGivesTheAltGrLabels() {
        startLinked()
        KeyStatus.pcType = PcType.macOS
        main.sendBroadcast(Intent(Constants.USER_CHANGE_PCTYPE))
        val abc = page(0)
        // The macOS layout is reached by position: child 1 of row 6 and child 0 of row 5 hold
        // Option and Shift there.
        val option = abc.findViewById<ViewGroup>(R.id.layoutRow6).getChildAt(1)
        val shift = abc.findViewById<ViewGroup>(R.id.layoutRow5).getChildAt(0)
        hold(option)
        assertNotNull(label(abc, "å"))
        hold(shift)
        assertNotNull(label(abc, "Å"))
        lift(shift)
        lift(option)
        assertNotNull(label(abc, "a"))
    }
}
