/*
 * Drives the deck pages through the UI as a user would and checks the stored result in
 * DataManager, the preferences and the files folder. Each test starts linked and creates decks
 * with the AppTest helpers, then works the deck's overflow menu, whose entries are picked by
 * position. The system pickers never open: each document or image request is taken from the shadow
 * activity and answered with a result intent, and run() then gives the app time to finish its
 * work.
 */
package com.velvilio.emulcustom

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.velvilio.emulcustom.data.DataManager
import com.velvilio.emulcustom.hid.Usage
import com.velvilio.emulcustom.keyinfo.CstButtonInfo
import com.velvilio.emulcustom.keyinfo.CstReportCell
import com.velvilio.emulcustom.utils.Prefiles
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Decks: the list page, creating, opening, exporting and importing. */
class DeckTest : AppTest() {
    @Test
    fun createdDecksAreListedAndOpenFromTheList() {
        startLinked()
        // Before any deck exists the list holds only its add entry, which stays last as decks are
        // added.
        assertEquals(listOf("Add custom deck"), listNames())
        createDeck("Games", landscape = true)
        assertEquals("Games", deckName().text.toString())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.requestedOrientation)

        // An empty name makes the deck take a generated name from its id, and that name stays
        // hidden even though showName was asked for.
        createDeck("", showName = true)
        val unnamed = DataManager.customPageList.first()
        assertEquals("ID${unnamed.id}", unnamed.name)
        assertFalse("a generated name is not shown", unnamed.showName)
        assertEquals(View.GONE, deckName().visibility)
        // Newest deck first: the unnamed deck, made second, sits above Games.
        assertEquals(listOf(unnamed.name, "Games", "Add custom deck"), listNames())

        openFromList("Games")
        assertEquals("Games", deckName().text.toString())
        val games = DataManager.customPageList.first { it.name == "Games" }
        // Opening a deck from the list stores its id as the last deck, which is what lets a
        // restart reopen it.
        assertEquals(games.id, Prefiles.getInt(Constants.PREFS_LASTDECK_ID, 0))
        assertTrue(games.landscape)
    }

    @Test
    fun aDeckExportsToAZipAndImportsBack() {
        startLinked()
        createDeck("Office")
        val office = DataManager.customPageList.first()
        DataManager.saveCstBtnInfo(office.id, CstButtonInfo(id = 7, type = "Simple", report0 = listOf(CstReportCell(Usage.KB_C, 1))))
        // Child 1 of the opened menu starts the export, and the positive answer to its dialog
        // leads to the system's create-document request.
        deck().requireView().findViewById<View>(R.id.ivMenuExp).performClick()
        deck().requireView().findViewById<ViewGroup>(R.id.groupMenu).getChildAt(1).performClick()
        run()
        press(DialogInterface.BUTTON_POSITIVE)
        val zip = File(main.cacheDir, "office.zip")
        val save = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.action)
        // The save picker is answered with a file in the cache folder, so the written zip can be
        // opened here.
        shadowOf(main).receiveResult(save.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(zip)))
        run()
        val entries = ZipFile(zip).use { z -> z.entries().toList().map { it.name } }
        // Entries sit under a folder named by the deck id: the page description, plus one folder
        // per button, Key-7 for the button saved above.
        assertTrue(entries.containsAll(listOf("${office.id}/page.json", "${office.id}/Key-7/info.json")))

        // Removing the folder, the list entry and the stored list leaves nothing behind, so the
        // import below must rebuild all three from the zip.
        File(main.filesDir, "${office.id}").deleteRecursively()
        DataManager.customPageList.remove(office)
        DataManager.saveCstPageList()
        openFromList("Add custom deck")
        // The neutral button of the add dialog is the import path, which opens a document picker.
        press(DialogInterface.BUTTON_NEUTRAL)
        val load = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, load.intent.action)
        shadowOf(main).receiveResult(load.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(zip)))
        run()
        assertEquals(listOf("Office", "Add custom deck"), listNames())
        assertEquals("Office", deckName().text.toString())
        // The button loads under the old deck id, so the import keeps the id found in the zip.
        assertEquals(Usage.KB_C, DataManager.loadCstBtnInfo(office.id, 7)!!.report0!![0].usage)
    }

    @Test
    fun pageSettingsRenameTheDeckAndSetAndResetItsBackground() {
        startLinked()
        createDeck("Games")
        val id = deck().cstPageInfo.id
        // Child 2 of the menu opens the page settings dialog; it is a local helper because the
        // test opens it twice.
        fun openSettings(): AlertDialog {
            deck().requireView().findViewById<View>(R.id.ivMenuExp).performClick()
            deck().requireView().findViewById<ViewGroup>(R.id.groupMenu).getChildAt(2).performClick()
            run()
            return dialog()
        }
        val settings = openSettings()
        settings.findViewById<EditText>(R.id.etCstName)!!.setText("Work")
        settings.findViewById<CheckBox>(R.id.cbCstName)!!.isChecked = false
        // The background icon opens a chooser whose neutral answer asks the system for an image
        // with ACTION_PICK.
        settings.findViewById<View>(R.id.ivBackground)!!.performClick()
        run()
        press(DialogInterface.BUTTON_NEUTRAL)
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // A drawable of the app itself serves as the picked image, reached through an
        // android.resource uri.
        val photo = Uri.parse("android.resource://${main.packageName}/${R.drawable.svg_photo}")
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo))
        run()
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        run(500)
        assertEquals(View.GONE, deckName().visibility)
        assertEquals(listOf("Work", "Add custom deck"), listNames())
        // Saving copies the chosen image into the deck folder as bg.png and marks the page as
        // having a background.
        assertTrue(File(main.filesDir, "$id/bg.png").exists())
        assertTrue(DataManager.loadPageInfo(id)!!.background)

        val again = openSettings()
        again.findViewById<View>(R.id.ivBackground)!!.performClick()
        run()
        // The negative answer in the chooser clears the background, which takes effect once the
        // settings are saved with the positive button.
        press(DialogInterface.BUTTON_NEGATIVE)
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        run()
        assertFalse(DataManager.loadPageInfo(id)!!.background)
    }
}
