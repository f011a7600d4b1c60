/*
 * Checks the bytes the mouse page sends for buttons, the wheel, media keys, modifier keys and
 * touchpad movement. Mouse reports are six bytes, laid out as RulesTest shows: a button byte, two
 * little-endian bytes each for X and Y, then one wheel byte.
 */
package com.velvilio.emulcustom

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.velvilio.emulcustom.ble.GattInfo
import org.junit.Assert.assertEquals
import org.junit.Test

class MouseTest : AppTest() {
    private fun mouseReports() = dongle.reports(GattInfo.REPORT_MOUSE).map { hex(it) }

    @Test
    fun buttonsWheelAndMediaKeysSendTheirReports() {
        startLinked()
        val mouse = page(2)
        tap(mouse.findViewById(R.id.ivMouseRight))
        mouse.findViewById<View>(R.id.ivBtnUp).performClick()
        run()
        // A right-button tap gives a press and a release, and one click on the wheel-up button
        // gives three reports with the wheel byte set.
        assertEquals(
            listOf("02 00 00 00 00 00", "00 00 00 00 00 00", "00 00 00 00 00 0c", "00 00 00 00 00 0c", "00 00 00 00 00 0c"),
            mouseReports()
        )
        mouse.findViewById<ViewGroup>(R.id.layoutConsumer).getChildAt(3).performClick()
        run()
        assertEquals(listOf("cd 00", "00 00"), dongle.reports(GattInfo.REPORT_CONSUMER).map { hex(it) })
        tap(mouse.findViewById<ViewGroup>(R.id.layoutCtrlKey).getChildAt(1))
        assertEquals(listOf("01 00 00 00 00 00 00 00", "00 00 00 00 00 00 00 00"), dongle.reports(GattInfo.REPORT_KEYBOARD).map { hex(it) })
    }

    @Test
    fun touchpadMovesByTheSensitivityAndATapClicks() {
        startLinked()
        GlobalSetting.sensMouse = 60
        val pad = page(2).findViewById<View>(R.id.layoutMousePad)
        gesture(pad,
            Triple(MotionEvent.ACTION_DOWN, 100f, 100f), Triple(MotionEvent.ACTION_MOVE, 100f, 100f),
            Triple(MotionEvent.ACTION_MOVE, 110f, 105f), Triple(MotionEvent.ACTION_MOVE, 125f, 95f),
            Triple(MotionEvent.ACTION_UP, 125f, 95f))
        // Both moves arrive as one report, with X 0x001e and Y 0xffec, and the touch that moved
        // sends no click when it is lifted.
        assertEquals(listOf("00 1e 00 ec ff 00"), mouseReports())

        gesture(pad, Triple(MotionEvent.ACTION_DOWN, 50f, 50f), Triple(MotionEvent.ACTION_UP, 50f, 50f))
        assertEquals("00 1e 00 ec ff 00|01 00 00 00 00 00", mouseReports().joinToString("|"))
        // App time passes so that the delayed release after the tap gets sent.
        run(8000)
        assertEquals("the click is released after 300 ms", "00 00 00 00 00 00", mouseReports().last())
    }
}
