/*
 * Works the settings drawer, then restarts the application object to check which settings were
 * stored. Seek bars are moved through their listener, and dialogs are either answered with
 * AppTest's press or clicked directly. The second test turns the app's exit into an exception so
 * that it can be observed.
 */
package com.velvilio.emulcustom

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.velvilio.emulcustom.keyinfo.KeyStatus
import com.velvilio.emulcustom.keyinfo.PcType
import java.security.Permission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SettingsTest : AppTest() {
    private fun item(id: Int) = main.findViewById<ViewGroup>(id)

    /**
     * Setting the progress alone reports a change not made by the user, so the listener is called
     * again as a finger would call it, ending with the stop of tracking.
     */
    private fun drag(bar: SeekBar, to: Int) {
        val listener = shadowOf(bar).onSeekBarChangeListener
        bar.progress = to
        listener.onProgressChanged(bar, to, true)
        listener.onStopTrackingTouch(bar)
    }

    @Test
    fun drawerSettingsTakeEffectAndAreKeptAfterARestart() {
        startLinked()
        val drawer = main.findViewById<DrawerLayout>(R.id.mainLayout)
        drawer.openDrawer(main.findViewById<View>(R.id.menuframe), false)
        run()
        assertEquals("EmulCustom v1.0.138", main.findViewById<TextView>(R.id.tvAppVer).text.toString())

        item(R.id.itemPctype).findViewById<View>(R.id.vgInformation).performClick()
        run()
        // Item 1 of the computer-type list picks macOS, as the assertions after closing the drawer
        // show.
        ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.listLayout).performItemClick(null, 1, 1)
        drag(item(R.id.itemMouseSens).findViewById(R.id.sbValue), 60)
        drag(item(R.id.itemVibAmp).findViewById(R.id.sbValue), 200)
        val sound = item(R.id.itemSoundEnable).findViewById<Switch>(R.id.swOnOff)
        // Switching off and back on fires the listener twice and leaves sound enabled.
        sound.isChecked = false
        sound.isChecked = true
        item(R.id.itemWebLink).findViewById<View>(R.id.vgInformation).performClick()
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("https://www.example.com/", shadowOf(main).nextStartedActivity.dataString)
        drawer.closeDrawer(main.findViewById<View>(R.id.menuframe), false)
        run()
        assertEquals(PcType.macOS, KeyStatus.pcType)
        // The keyboard page is rebuilt for the new type, and its sixth row now holds four views.
        assertEquals("the keyboard takes the macOS layout", 4, page(0).findViewById<ViewGroup>(R.id.layoutRow6).childCount)

        // The values in memory are cleared before onCreate, which shows that the restored ones
        // come from storage.
        GlobalSetting.sensMouse = 0
        GlobalSetting.vibrationAmplitude = 0
        GlobalSetting.soundenable = false
        KeyStatus.pcType = PcType.Windows
        (main.application as MainApplication).onCreate()
        assertEquals(60, GlobalSetting.sensMouse)
        assertEquals(200, GlobalSetting.vibrationAmplitude)
        assertTrue(GlobalSetting.soundenable)
        assertEquals(PcType.macOS, KeyStatus.pcType)
    }

    @Test
    fun backTwiceEndsTheApp() {
        startLinked()
        main.onBackPressedDispatcher.onBackPressed()
        run()
        assertNotNull(find(main.window.decorView) { it is TextView && it.text == "Press back again to exit" })
        @Suppress("DEPRECATION")
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            main.onBackPressedDispatcher.onBackPressed()
            fail("the second back press ends the app")
        } catch (e: SecurityException) {
            assertEquals("exit 0", e.message)
        } finally {
            @Suppress("DEPRECATION")
            System.setSecurityManager(null)
        }
    }
}
