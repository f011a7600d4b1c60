/*
 * Covers the Bluetooth link: finding and choosing a dongle, keeping its address, naming it,
 * retrying a failed connect and linking straight to a saved dongle. It also covers the ordering of
 * writes and two notices the dongle sends to the app. The link state is read from the content
 * description of the Bluetooth menu view, and the choices from the latest popup menu.
 */
package com.velvilio.emulcustom

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.velvilio.emulcustom.ble.GattInfo
import com.velvilio.emulcustom.utils.Prefiles
import dongle.VelvilioDongle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowPopupMenu

class BleLinkTest : AppTest() {
    /**
     * The tests compare this with "CONNECTED", "DISCONNECT" and "SCANNING".
     */
    private fun status() = main.findViewById<View>(R.id.menuBluetooth).contentDescription

    /**
     * Gives the titles of the latest popup, in menu order.
     */
    private fun popupItems() = ShadowPopupMenu.getLatestPopupMenu().menu.let { m -> (0 until m.size()).map { m.getItem(it).title.toString() } }

    @Test
    fun scanFindsTheDongleAmongOtherDevicesConnectsAndKeepsItsAddress() {
        Host.phoneOn()
        // Another device is plugged in before the dongle, so the scan must pick the dongle out and
        // store only its address under "STICK_ADDRESS".
        VelvilioDongle("5A:11:CE:00:00:09", name = "Headset").plugIn()
        startLinked()
        assertEquals("CONNECTED", status())
        assertEquals(dongle.address, Prefiles.getString("STICK_ADDRESS"))
    }

    @Test
    fun drawerShowsTheSerialNumberAndRenamesTheDongle() {
        startLinked()
        main.findViewById<DrawerLayout>(R.id.mainLayout).openDrawer(main.findViewById<View>(R.id.menuframe))
        run()
        val name = main.findViewById<ViewGroup>(R.id.itemDongleInfo1)
        // The second info row shows the serial, and the first shows the address until a name is
        // set.
        assertEquals("VV-000001", main.findViewById<ViewGroup>(R.id.itemDongleInfo2).findViewById<TextView>(R.id.tvInfo).text.toString())
        assertEquals(dongle.address, name.findViewById<TextView>(R.id.tvInfo).text.toString())

        name.findViewById<View>(R.id.vgInformation).performClick()
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.findViewById<TextView>(R.id.etInput)!!.text = "Desk PC"
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        run()
        assertEquals("Desk PC", name.findViewById<TextView>(R.id.tvInfo).text.toString())
        // The name is stored under the dongle's address as the key.
        assertEquals("Desk PC", Prefiles.getString(dongle.address))
    }

    @Test
    fun twoDonglesGiveAListToChooseFrom() {
        Host.phoneOn()
        val first = VelvilioDongle().apply { plugIn() }
        val second = VelvilioDongle("5A:11:CE:00:00:02", serial = "VV-000002").apply { plugIn() }
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        run(6000)
        // With two dongles the app connects to neither and lists both addresses, followed by
        // "Rescan".
        assertFalse(first.isConnected || second.isConnected)
        assertEquals("DISCONNECT", status())
        assertEquals(listOf(first.address, second.address, "Rescan"), popupItems())

        // The next assert expects the item with id 1101 to connect the second dongle.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(1101, 0)
        run()
        assertTrue(second.isConnected)

        main.findViewById<View>(R.id.menuBluetooth).performClick()
        assertEquals(listOf(first.address, "${second.address} \u2713", "Disconnect"), popupItems())
        // The next asserts expect the item with id 101 to drop the link.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(101, 0)
        run()
        assertFalse(second.isConnected)
        assertEquals("DISCONNECT", status())
    }

    @Test
    fun aFailedConnectScansAgain() {
        Host.phoneOn()
        // The dongle refuses connections at first. After 5200 ms the app is expected to be
        // scanning again, and after another 5200 ms with connections accepted, to be connected.
        dongle = VelvilioDongle().apply { plugIn(); acceptConnection = false }
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        run(5200)
        assertEquals("SCANNING", status())
        dongle.acceptConnection = true
        run(5200)
        assertEquals("CONNECTED", status())
    }

    @Test
    fun startLinksToTheSavedDongleWithoutWaitingForTheScan() {
        Host.phoneOn()
        VelvilioDongle().plugIn()
        val saved = VelvilioDongle("5A:11:CE:00:00:02").apply { plugIn() }
        Prefiles.putString("STICK_ADDRESS", saved.address)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Only 1000 ms are given, far less than startLinked's 6000, so the saved address must be
        // used without waiting for a scan.
        run(1000)
        assertTrue(saved.isConnected)
        assertEquals("CONNECTED", status())
    }

    @Test
    fun writesReachTheDongleInTheOrderAsked() {
        startLinked()
        val service = main.bleService!!
        // Twenty writes queued from another thread, then a delay request and one more write, must
        // reach the dongle as the first bytes 0 through 20 in order.
        val worker = Thread { for (i in 0 until 20) service.bleWriteDataReq(GattInfo.CLIENT_CHARACTERISTIC_COMMAND, byteArrayOf(i.toByte())) }
        worker.start(); worker.join()
        service.bleWriteDelay()
        service.bleWriteDataReq(GattInfo.CLIENT_CHARACTERISTIC_COMMAND, byteArrayOf(20))
        run(500)
        assertEquals((0..20).toList(), dongle.reports(GattInfo.CLIENT_CHARACTERISTIC_COMMAND).map { it[0].toInt() })
    }

    @Test
    fun theLedReportOfThePcLightsCapsLockOnTheKeyboard() {
        startLinked()
        val abc = page(0)
        assertEquals("a", (key(abc, "a") as ViewGroup).findViewById<TextView>(R.id.tvNormal).text.toString())
        // This LED report must activate the Caps key icon and switch the letter labels to upper
        // case, so "A" is shown and "a" is not.
        dongle.sendLed(0b010)
        run()
        val caps = key(abc, "Caps")
        assertTrue(caps.findViewById<ImageView>(R.id.ivIco).isActivated)
        assertTrue(find(abc) { it is TextView && it.text == "A" } != null)
        assertTrue(find(abc) { it is TextView && it.text == "a" } == null)
    }

    @Test
    fun theCompositeDeviceNoticeTapsScrollLockTwice() {
        startLinked()
        // Notice 1 must produce no keyboard report. Notice 2 must produce two identical press
        // reports, each followed by an all-zero report.
        dongle.sendEmulate(1)
        run()
        assertTrue("a keyboard needs nothing", dongle.reports(GattInfo.REPORT_KEYBOARD).isEmpty())
        dongle.sendEmulate(2)
        run()
        assertEquals(
            listOf("00 00 47 00 00 00 00 00", "00 00 00 00 00 00 00 00", "00 00 47 00 00 00 00 00", "00 00 00 00 00 00 00 00"),
            dongle.reports(GattInfo.REPORT_KEYBOARD).map { hex(it) }
        )
    }
}
