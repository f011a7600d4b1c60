/*
 * Unit checks of the report builders, the recorder, stored settings, zip import and the button
 * sound, mostly without starting an activity. Reports are built by set and remove calls, whose
 * Boolean results tell whether anything changed, and make() reads them out as bytes. The app
 * context comes from Robolectric, and broadcasts are read back from its shadow.
 */
package com.velvilio.emulcustom

import com.velvilio.emulcustom.dev.HidReport
import com.velvilio.emulcustom.hid.KeyboardLedReport
import com.velvilio.emulcustom.hid.KeyboardReport
import com.velvilio.emulcustom.hid.MouseReport
import com.velvilio.emulcustom.hid.Usage
import com.velvilio.emulcustom.keyinfo.CstReportCell
import com.velvilio.emulcustom.keyinfo.KeyStatus
import com.velvilio.emulcustom.ui.ReportRecord
import com.velvilio.emulcustom.utils.BtnSound
import com.velvilio.emulcustom.utils.Prefiles
import com.velvilio.emulcustom.utils.ZipUtils
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the pages and buttons rest on. */
class RulesTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Builds bytes from ints so that values above 0x7f can be typed plainly.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun keyboardReportKeepsModifierBitsAndSixKeySlotsInOrder() {
        val report = KeyboardReport()
        assertTrue(report.set(Usage.KB_RightShift, 1))
        listOf(Usage.KB_A, Usage.KB_B, Usage.KB_C, Usage.KB_D, Usage.KB_E, Usage.KB_F).forEach { assertTrue(report.set(it, 1)) }
        assertFalse("a seventh key finds no slot", report.set(Usage.KB_G, 1))
        assertTrue(report.remove(Usage.KB_B))
        assertFalse("releasing a key that is not held changes nothing", report.remove(Usage.KB_B))
        // Right Shift sets bit 0x20 of the first byte and the second byte stays 0. The keys after
        // the freed B slot move up to fill it, so the last slot ends empty.
        assertArrayEquals(bytes(0x20, 0, 0x04, 0x06, 0x07, 0x08, 0x09, 0), report.make())
        assertTrue(report.clear())
        assertFalse(report.clear())
        assertArrayEquals(ByteArray(8), report.make())
    }

    @Test
    fun mouseReportClampsItsAxesAndSendsMovementOnce() {
        val report = MouseReport()
        report.set(Usage.MOUSE_Bt1, 1)
        report.set(Usage.MOUSE_GD_X, 40000)
        report.set(Usage.MOUSE_GD_Y, -3)
        report.set(Usage.MOUSE_GD_Z, -500)
        // Axes clamp to their range: X 40000 becomes 0x7fff, written low byte first; Y -3 fits as
        // 0xfffd; and the one-byte wheel value -500 stops at -127.
        assertArrayEquals(bytes(0x01, 0xff, 0x7f, 0xfd, 0xff, 0x81), report.make())
        assertArrayEquals("the button stays held, the movement is gone", bytes(0x01, 0, 0, 0, 0, 0), report.make())
        // make() uses up the movement, so removing X finds nothing to remove.
        assertFalse(report.remove(Usage.MOUSE_GD_X))
        assertTrue(report.remove(Usage.MOUSE_Bt1))
    }

    @Test
    fun ledReportStoresTheStateAndBroadcastsOnlyWhatChanged() {
        val led = KeyboardLedReport()
        val sent = { shadowOf(app).broadcastIntents.filter { it.action == Constants.USER_CHANGE_LEDSTATUS } }
        assertTrue(led.decode(app, bytes(0x02)))
        assertTrue(KeyStatus.capslockLed())
        led.decode(app, bytes(0x02))
        led.decode(app, bytes(0x03))
        // The extra holds the bits that changed: 0 to 2 gives 2, the repeated 2 sends nothing, and
        // 2 to 3 gives 1.
        assertEquals(listOf(2, 1), sent().map { it.getIntExtra(Constants.EXTRA_VALUEPARA, 0) })
        // An empty report is refused.
        assertFalse(led.decode(app, ByteArray(0)))
    }

    @Test
    fun recordingKeepsPressesAndInAMacroAlsoReleases() {
        HidReport.setData(Usage.KB_A)
        HidReport.removeData(Usage.KB_A)
        assertTrue("nothing is kept while recording is off", ReportRecord.data.isEmpty())

        ReportRecord.isActive = true
        HidReport.setData(Usage.KB_A)
        HidReport.removeData(Usage.KB_A)
        HidReport.setData(Usage.MOUSE_GD_X, -4)
        // Outside a macro only presses and axis values are kept, so the release of A is dropped.
        assertEquals(listOf(CstReportCell(Usage.KB_A, 1), CstReportCell(Usage.MOUSE_GD_X, -4)), ReportRecord.data)

        ReportRecord.clear()
        ReportRecord.isMacro = true
        HidReport.setData(Usage.KB_B)
        HidReport.removeData(Usage.KB_B)
        assertEquals(listOf(CstReportCell(Usage.KB_B, 1), CstReportCell(Usage.KB_B, 0)), ReportRecord.data)
    }

    @Test
    fun storedSensitivityAndAmplitudeOutOfRangeFallBackToTheirDefaults() {
        Prefiles.putInt(Constants.PREFS_SENS_MOUSE, 9)
        Prefiles.putInt(Constants.PREFS_VIBRATE_AMPLITUDE, 256)
        GlobalSetting.init()
        // A stored sensitivity of 9 falls back to 30, and the fallback is written back to the
        // preferences.
        assertEquals(30, GlobalSetting.sensMouse)
        assertEquals(128, GlobalSetting.vibrationAmplitude)
        assertEquals(30, Prefiles.getInt(Constants.PREFS_SENS_MOUSE, 0))

        Prefiles.putInt(Constants.PREFS_SENS_MOUSE, 100)
        Prefiles.putInt(Constants.PREFS_VIBRATE_AMPLITUDE, 0)
        GlobalSetting.init()
        // The values 100 and 0 are accepted and kept unchanged.
        assertEquals(100, GlobalSetting.sensMouse)
        assertEquals(0, GlobalSetting.vibrationAmplitude)
    }

    @Test
    fun aZipWithoutADeckFolderImportsNothing() {
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { z ->
                for (name in listOf("notes.txt", "deck/page.json", "12/../../evil.txt")) {
                    // One entry outside any folder, one in a folder named deck, and one whose path
                    // climbs out of the target through "..".
                    z.putNextEntry(ZipEntry(name)); z.write(1); z.closeEntry()
                }
            }
        }.toByteArray()
        val dir = File(app.filesDir, "import").apply { mkdirs() }
        // The result 0 matches the empty target folder checked next.
        assertEquals(0, ZipUtils.unzipFiles(ZipInputStream(ByteArrayInputStream(zip)), dir.path))
        assertTrue(dir.walk().none { it.isFile })
        assertFalse(File(app.filesDir, "evil.txt").exists())
    }

    @Test
    fun aButtonWithoutItsSoundFilePlaysTheClick() {
        val sound = BtnSound(app)
        // The sound file named here is never created, so play() falls back to the built-in click
        // resource.
        sound.setfile(File(app.filesDir, "1/Key-2/sound"))
        sound.play()
        assertTrue(soundPool(sound).wasResourcePlayed(R.raw.btnsound))
    }
}
