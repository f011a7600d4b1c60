/*
 * Starts the app from its splash activity with Bluetooth on and a dongle plugged in, and prints
 * what appears instead of asserting it. The splash's started intent builds MainActivity, which
 * gets 8 s of app time to link. After that it prints the toolbar, the pages, the link status, the
 * drawer and the writes the dongle received.
 */
package com.velvilio.emulcustom

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager2.widget.ViewPager2
import com.velvilio.emulcustom.ble.GattInfo
import dongle.VelvilioDongle
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as a phone would, from its launcher activity, with the dongle stand-in plugged
 * in, and prints what shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        Host.phoneOn()
        val dongle = VelvilioDongle().apply { plugIn() }
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        println("shows: ${splash.javaClass.simpleName}")
        // nextStarted waits up to 5 s of app time for the splash to start something and fails if
        // it starts nothing.
        val next = Host.nextStarted(splash)
        println("then starts: ${next.component?.shortClassName}, splash finishing: ${splash.isFinishing}")
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // Host.run grants any permission or Bluetooth request met during this time.
        Host.run(main, 8000)
        val toolbar = main.findViewById<ViewGroup>(R.id.toolbar)
        println("toolbar: ${toolbar.javaClass.simpleName} with ${toolbar.childCount} views")
        val bar = main.findViewById<ViewGroup>(R.id.groupActionBar)
        println("pages: " + (0 until bar.childCount).joinToString { bar.getChildAt(it).findViewById<TextView>(R.id.tvBtn).text })
        println("deck list page in the pager: ${main.findViewById<ViewPager2>(R.id.vpMainPad).adapter?.itemCount} pages")
        println("link status: ${main.findViewById<View>(R.id.menuBluetooth)?.contentDescription}, dongle connected: ${dongle.isConnected}")
        main.findViewById<DrawerLayout>(R.id.mainLayout).openDrawer(main.findViewById(R.id.menuframe))
        // The drawer is opened without a wait, so app time passes before its fields are read.
        Host.run(main)
        val serial = main.findViewById<ViewGroup>(R.id.itemDongleInfo2).findViewById<TextView>(R.id.tvInfo).text
        println("drawer: serial number $serial, ${main.findViewById<TextView>(R.id.tvAppVer).text}")
        println("dongle received ${dongle.written.size} writes, keyboard reports: ${dongle.reports(GattInfo.REPORT_KEYBOARD).size}")
    }
}
