/*
 * Gives the test classes a linked app and touch helpers. resetSharedState clears the singletons
 * that keep state from one test to the next: HID reports, recording flags and key status.
 * startLinked boots MainActivity with one dongle and clears its write log. Every helper that
 * changes the screen then calls run() before returning, so the views that later checks read have
 * settled.
 */
package com.velvilio.emulcustom

import android.content.DialogInterface
import android.media.SoundPool
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.velvilio.emulcustom.dev.HidReport
import com.velvilio.emulcustom.hid.ReportType
import com.velvilio.emulcustom.hid.ctrlKeysUsage
import com.velvilio.emulcustom.keyinfo.KeyStatus
import com.velvilio.emulcustom.keyinfo.PcType
import com.velvilio.emulcustom.ui.CustomPageFragment
import com.velvilio.emulcustom.ui.PortraitFragment
import com.velvilio.emulcustom.ui.ReportRecord
import com.velvilio.emulcustom.utils.BtnSound
import dongle.VelvilioDongle
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSoundPool

/**
 * Runs the app from MainActivity as the phone would, with the dongle stand-in, and drives it by
 * touch.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Set by startLinked; run() and the other helpers use this field, so tests that build their
     * own activity assign main themselves.
     */
    lateinit var main: MainActivity
    lateinit var dongle: VelvilioDongle
    lateinit var controller: ActivityController<MainActivity>

    @Before
    fun resetSharedState() {
        // Shared objects outlive a test, so each test starts with no pending reports, no
        // recording, LEDs off, the Windows PC type and no control key held.
        ReportType.entries.forEach { HidReport.clear(it) }
        ReportRecord.isActive = false
        ReportRecord.isMacro = false
        ReportRecord.isSingleKey = false
        ReportRecord.clear()
        KeyStatus.setLedStatus(0)
        KeyStatus.pcType = PcType.Windows
        ctrlKeysUsage.forEach { KeyStatus.setPressed(it, false) }
    }

    /** Starts MainActivity with one dongle plugged in and lets the app link to it. */
    fun startLinked(): MainActivity {
        Host.phoneOn()
        dongle = VelvilioDongle().apply { plugIn() }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = controller.get()
        // Gives the app 6000 ms to scan and connect before the link is checked.
        run(6000)
        assertTrue("the app links to the dongle", dongle.isConnected)
        // Writes made while linking are dropped, so a test sees only the writes its own actions
        // cause.
        dongle.written.clear()
        return main
    }

    fun run(ms: Long = 200) = Host.run(main, ms)

    /** Shows a page of the pager by its action button: 0 keyboard, 1 keypad, 2 mouse, 3 decks. */
    fun page(index: Int): View {
        val bar = main.findViewById<ViewGroup>(R.id.groupActionBar)
        // The button is clicked only when the pager is hidden or the wanted page is not shown, so
        // calling page twice does not toggle away from the page.
        if (main.findViewById<View>(R.id.layoutViewpager).visibility != View.VISIBLE ||
            pageFragment(index)?.view?.isShown != true) bar.getChildAt(index).performClick()
        run()
        return pageFragment(index)!!.requireView()
    }

    /**
     * ViewPager2's FragmentStateAdapter tags each page fragment "f" followed by its item id; with
     * default ids that is the position, so "f3" is the decks page.
     */
    private fun pageFragment(index: Int): Fragment? =
        main.supportFragmentManager.fragments.filterIsInstance<PortraitFragment>().first()
            .childFragmentManager.findFragmentByTag("f$index")

    /** The key of a page that shows this label. */
    fun key(page: View, label: String): View =
        find(page) { it is TextView && it.text.toString() == label && it.isShown }!!.parent as View

    /**
     * Depth-first, parent before children, so the first match in layout order is returned.
     */
    fun find(root: View, test: (View) -> Boolean): View? {
        if (test(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), test)?.let { return it }
        return null
    }

    /**
     * A down and its up must share downTime to form one gesture; tap passes the same value to
     * both.
     */
    fun touch(view: View, action: Int, x: Float = 5f, y: Float = 5f, downTime: Long = SystemClock.uptimeMillis()) {
        val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    fun tap(view: View) {
        val down = SystemClock.uptimeMillis()
        touch(view, MotionEvent.ACTION_DOWN, downTime = down)
        touch(view, MotionEvent.ACTION_UP, downTime = down)
        run()
    }

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    fun press(which: Int) {
        dialog().getButton(which).performClick()
        run()
    }

    fun listItems(): List<View> {
        // A RecyclerView has children only for the rows it has laid out, so this returns the rows
        // on screen, not every deck.
        val rv = page(3).findViewById<RecyclerView>(R.id.rvList)
        run()
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    fun listNames() = listItems().map { it.findViewById<TextView>(R.id.tvTitle).text.toString() }

    fun openFromList(name: String) {
        listItems().first { it.findViewById<TextView>(R.id.tvTitle).text.toString() == name }.performClick()
        run()
    }

    fun createDeck(name: String, showName: Boolean = true, landscape: Boolean = false) {
        // The first dialog is confirmed as it stands, then the second dialog's name, show-name box
        // and orientation are filled in before it is confirmed.
        openFromList("Add custom deck")
        press(DialogInterface.BUTTON_POSITIVE)
        val d = dialog()
        d.findViewById<EditText>(R.id.etCstName)!!.setText(name)
        d.findViewById<CheckBox>(R.id.cbCstName)!!.isChecked = showName
        if (landscape) d.findViewById<View>(R.id.ivLandscape)!!.performClick()
        press(DialogInterface.BUTTON_POSITIVE)
    }

    /**
     * Takes the last deck fragment in the manager's list, which is taken to be the deck most
     * recently opened.
     */
    fun deck(): CustomPageFragment = main.supportFragmentManager.fragments.filterIsInstance<CustomPageFragment>().last()

    fun deckName(): TextView = deck().requireView().findViewById(R.id.tvPageName)

    /** Sends one gesture; each step comes 20 ms after the one before. */
    fun gesture(view: View, vararg steps: Triple<Int, Float, Float>) {
        val down = SystemClock.uptimeMillis()
        steps.forEachIndexed { i, (action, x, y) ->
            val event = MotionEvent.obtain(down, down + i * 20L, action, x, y, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
        }
        run()
    }

    /** The sound pool behind a BtnSound, to see what it played. */
    fun soundPool(sound: BtnSound): ShadowSoundPool =
        shadowOf(BtnSound::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(sound) as SoundPool)

    /**
     * A negative Byte is formatted as unsigned, so -10 becomes "f6" and -1 becomes "ff".
     */
    fun hex(bytes: ByteArray) = bytes.joinToString(" ") { "%02x".format(it) }
}
