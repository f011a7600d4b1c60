/*
 * Checks start-up: the splash hands over to MainActivity, which shows its toolbar and four pages,
 * and a restart reopens the last opened deck.
 */
package com.velvilio.emulcustom

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.velvilio.emulcustom.data.DataManager
import com.velvilio.emulcustom.ui.CustomListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class StartTest : AppTest() {
    @Test
    fun splashLeadsToMainActivityWithPagesAndToolbar() {
        Host.phoneOn()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next = Host.nextStarted(splash)
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue("the splash screen closes", splash.isFinishing)

        main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        run()
        assertTrue(main.findViewById<Toolbar>(R.id.toolbar).isShown)
        assertEquals("BLE status icon in the toolbar", View.VISIBLE, main.findViewById<View>(R.id.menuBluetooth).visibility)
        val bar = main.findViewById<android.view.ViewGroup>(R.id.groupActionBar)
        assertEquals(listOf("Keyboard", "Keypad", "Mouse", "Custom"),
            (0 until bar.childCount).map { bar.getChildAt(it).findViewById<TextView>(R.id.tvBtn).text.toString() })
        // Selecting page 3 creates the deck list fragment, nested in the child fragment manager of
        // a page fragment.
        page(3)
        assertTrue(main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.any { it is CustomListFragment })
    }

    @Test
    fun theLastOpenedDeckShowsOnTheNextStart() {
        startLinked()
        createDeck("Games")
        createDeck("Office")
        openFromList("Games")
        (main.application as MainApplication).onCreate()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        run()
        // The reloaded list keeps the newest-first order, with the add entry last.
        assertEquals("the decks are loaded again", listOf("Office", "Games", "Add custom deck"), DataManager.customPageList.map { it.name })
        // Games was opened last, so it shows although Office was created after it.
        assertEquals("Games", deckName().text.toString())
    }
}
