/*
 * Adds custom buttons to a new deck through the deck menu, records their keys by tapping the
 * keyboard page, saves, and then checks what the buttons send or how they are shown. After save
 * the dongle's write log is empty, so the reports checked come only from using the button. store
 * bypasses the editor by writing a button's info and the page list through DataManager and
 * broadcasting the change, as the editor does.
 */
package com.velvilio.emulcustom

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.velvilio.emulcustom.ble.GattInfo
import com.velvilio.emulcustom.data.DataManager
import com.velvilio.emulcustom.hid.Usage
import com.velvilio.emulcustom.keyinfo.CstBtnType
import com.velvilio.emulcustom.keyinfo.CstButtonInfo
import com.velvilio.emulcustom.keyinfo.CstReportCell
import com.velvilio.emulcustom.ui.CustomPageFragment
import com.velvilio.emulcustom.ui.cstbtn.CustomButton
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Custom buttons: added to a deck, their keys recorded from the keyboard page, then used. */
class ButtonTest : AppTest() {
    /**
     * The fourth menu entry opens the kind dialog. Kinds 0–3 are in the first row and 4 and up in
     * the second, at kind % 4, so kind 5 is the second choice of the second row. In these tests, 0
     * to 5 are the simple key, macro, slider, knob, dpad and mouse pad.
     */
    private fun addButton(kind: Int) {
        val view = deck().requireView()
        view.findViewById<View>(R.id.ivMenuExp).performClick()
        view.findViewById<ViewGroup>(R.id.groupMenu).getChildAt(3).performClick()
        run()
        ShadowDialog.getLatestDialog().findViewById<ViewGroup>(if (kind < 4) R.id.actionGroup1 else R.id.actionGroup2)
            .getChildAt(kind % 4).performClick()
        run()
    }

    /**
     * Clicking the record button starts recording; the taps then happen on the keyboard page. stop
     * clicks it again, which the macro test needs to end its recording.
     */
    private fun record(button: Int, vararg labels: String, stop: Boolean = false) {
        main.findViewById<View>(button).performClick()
        run()
        val abc = page(0)
        labels.forEach { tap(key(abc, it)) }
        if (stop) main.findViewById<View>(button).performClick()
        run()
    }

    private fun save() {
        main.findViewById<View>(R.id.btnOk).performClick()
        run()
        dongle.written.clear()
    }

    /**
     * Only CustomButton children of the pad are taken, in child order, so the tests treat last()
     * as the button just added.
     */
    private fun buttons(): List<CustomButton> = deck().requireView().findViewById<ViewGroup>(R.id.frameCustomPad)
        .let { pad -> (0 until pad.childCount).map { pad.getChildAt(it) }.filterIsInstance<CustomButton>() }

    private fun longPress(button: View) {
        val down = android.os.SystemClock.uptimeMillis()
        touch(button, ACTION_DOWN, downTime = down)
        // The button is held for 700 ms between down and up so the press counts as long and
        // editing starts.
        run(700)
        touch(button, ACTION_UP, downTime = down)
    }

    /** Puts a button into the open deck's files and tells the deck, as the editor does. */
    private fun store(info: CstButtonInfo, action: String = "emulcustom.ui.append_custom_button") {
        val page = deck().cstPageInfo
        // The layout is set up for the deck's orientation and the button type before saving. The
        // id is appended only once, so storing the same button again with the update action does
        // not duplicate it.
        info.local.init(page.landscape, CstBtnType.valueOf(info.type))
        DataManager.saveCstBtnInfo(page.id, info)
        if (!page.cstButtonIDs.contains(info.id)) page.cstButtonIDs.add(info.id)
        DataManager.savePageInfo(page)
        main.sendBroadcast(Intent(action).putExtra("emulcustom.extra.para.value", info.id))
        run()
    }

    /**
     * Keeps the first 11 characters, which are the first four bytes: "01 00 06 00" is 4 × 2 hex
     * digits plus 3 spaces.
     */
    private fun keyboardReports() = dongle.reports(GattInfo.REPORT_KEYBOARD).map { hex(it).substring(0, 11) }

    @Test
    fun aSimpleKeyRecordsAKeyCombinationAndSendsIt() {
        startLinked()
        createDeck("Deck")
        addButton(0)
        record(R.id.btnDefine, "Ctrl", "c")
        save()
        val button = buttons().single()
        // The note saved for the recorded combination lists each key in brackets.
        assertEquals("[Ctrl] [c]", DataManager.loadCstBtnInfo(deck().cstPageInfo.id, button.cstBtnInfo.id)!!.note)
        tap(button)
        assertEquals(listOf("01 00 00 00", "01 00 06 00", "00 00 00 00"), keyboardReports())
    }

    @Test
    fun aMacroRecordsPressesAndReleasesAndPlaysThemInOrder() {
        startLinked()
        createDeck("Deck")
        addButton(1)
        record(R.id.btnDefine, "h", "i", stop = true)
        save()
        tap(buttons().single())
        // Five reports are expected: each key is sent and released in the order recorded, and an
        // extra all-zero report comes last.
        assertEquals(listOf("00 00 0b 00", "00 00 00 00", "00 00 0c 00", "00 00 00 00", "00 00 00 00"), keyboardReports())
    }

    @Test
    fun sliderKnobAndDpadSendTheKeyOfEachDirection() {
        startLinked()
        createDeck("Deck")
        addButton(2)
        record(R.id.btnDefine1, ",")
        save()
        val slider = buttons().last()
        // The finger goes down at x 10 and moves to x 55. Only the first four reports are checked,
        // because more may follow.
        gesture(slider, Triple(ACTION_DOWN, 10f, 5f), Triple(ACTION_MOVE, 10f, 5f), Triple(ACTION_MOVE, 55f, 5f), Triple(ACTION_UP, 55f, 5f))
        assertEquals("two steps right send the reverse key (.) twice",
            listOf("00 00 37 00", "00 00 00 00", "00 00 37 00", "00 00 00 00"), keyboardReports().take(4))

        addButton(3)
        record(R.id.btnDefine1, ",")
        save()
        val knob = buttons().last()
        // Centre c and radius r = 0.8c. The finger starts at the right edge of the circle, moves
        // 45° downward (0.7071 is cos 45°), which is clockwise with y pointing down, and lifts at
        // the centre.
        val c = knob.width / 2f
        val r = c * 0.8f
        gesture(knob, Triple(ACTION_DOWN, c + r, c), Triple(ACTION_MOVE, c + r * 0.7071f, c + r * 0.7071f), Triple(ACTION_UP, c, c))
        assertEquals("a quarter turn clockwise is two steps of report1",
            listOf("00 00 37 00", "00 00 00 00", "00 00 37 00", "00 00 00 00"), keyboardReports().take(4))

        addButton(4)
        record(R.id.btnDefine1, "a")
        save()
        val dpad = buttons().last()
        // The touch is at the top-right corner, and only one direction's key was recorded, so the
        // keys sent must have been filled in from that one key.
        gesture(dpad, Triple(ACTION_DOWN, dpad.width - 1f, 1f), Triple(ACTION_UP, dpad.width - 1f, 1f))
        assertEquals("up-right presses D then W, as filled in from A",
            listOf("00 00 07 00", "00 00 07 1a", "00 00 00 00"), keyboardReports())
    }

    @Test
    fun aMousePadMovesThePointer() {
        startLinked()
        createDeck("Deck")
        addButton(5)
        save()
        gesture(buttons().single(), Triple(ACTION_DOWN, 50f, 50f), Triple(ACTION_MOVE, 50f, 50f), Triple(ACTION_MOVE, 55f, 50f),
            Triple(ACTION_MOVE, 60f, 40f), Triple(ACTION_UP, 60f, 40f))
        // The whole drag is expected to produce exactly one mouse report.
        assertEquals(listOf("00 05 00 f6 ff 00"), dongle.reports(GattInfo.REPORT_MOUSE).map { hex(it) })
    }

    @Test
    fun aButtonMovesResizesAndIsDeleted() {
        startLinked()
        createDeck("Deck")
        addButton(0)
        record(R.id.btnDefine, "x")
        save()
        val button = buttons().single()
        // A copy is taken, because editing changes the button's layout object in place.
        val before = button.cstBtnInfo.local.copy()
        longPress(button)
        val edit = deck().requireView().findViewById<View>(R.id.frameCustomEdit)
        assertEquals("a long press starts editing", View.VISIBLE, edit.visibility)

        // The first drag starts near the frame's top-left and moves the button. The second starts
        // at its bottom-right corner and pulls outward to resize.
        gesture(edit, Triple(ACTION_DOWN, 5f, 5f), Triple(ACTION_MOVE, 45f, 60f), Triple(ACTION_UP, 45f, 60f))
        gesture(edit, Triple(ACTION_DOWN, edit.width - 2f, edit.height - 2f), Triple(ACTION_MOVE, edit.width + 40f, edit.height + 40f),
            Triple(ACTION_UP, edit.width + 40f, edit.height + 40f))
        // Touching the pad outside the frame ends editing; the saved layout read next must show
        // the move and the growth.
        touch(deck().requireView().findViewById(R.id.frameCustomPad), ACTION_DOWN)
        run()
        val saved = DataManager.loadCstBtnInfo(deck().cstPageInfo.id, button.cstBtnInfo.id)!!.local
        assertTrue("moved right and down", saved.left > before.left && saved.top > before.top)
        assertTrue("grown", saved.width > before.width && saved.height > before.height)

        deck().requireView().findViewById<View>(R.id.ivMenuExp).performClick()
        longPress(button)
        deck().requireView().findViewById<View>(R.id.ivCtlDelete).performClick()
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(buttons().isEmpty())
        // After the delete is confirmed, the button must be gone from the pad and from the deck's
        // saved id list.
        assertFalse(DataManager.loadPageInfo(deck().cstPageInfo.id)!!.cstButtonIDs.contains(button.cstBtnInfo.id))
        soundPool(button.btnSound!!).clearPlayed()
        button.btnSound!!.play()
        // Playing the removed button's sound must not reach the pool, since its sound was released
        // on delete.
        assertTrue("the deleted button's sound is released", soundPool(button.btnSound!!).getResourcePlaybacks(R.raw.btnsound).isEmpty())
    }

    @Test
    fun theDeckAndTheButtonEditorOutliveARecreatedScreen() {
        startLinked()
        createDeck("Deck")
        addButton(0)
        // The editor opened by addButton must survive recreate with a single deck fragment, and
        // the recording and save must still work afterwards.
        controller.recreate()
        main = controller.get()
        run()
        assertEquals("one deck", 1, main.supportFragmentManager.fragments.filterIsInstance<CustomPageFragment>().size)
        record(R.id.btnDefine, "x")
        save()
        assertEquals("[x]", buttons().single().cstBtnInfo.note)
    }

    @Test
    fun aButtonWhoseInfoIsLostIsEditedAsASimpleKey() {
        startLinked()
        createDeck("Deck")
        addButton(0)
        record(R.id.btnDefine, "x")
        save()
        val button = buttons().single()
        // Without its info.json, editing the button must open the simple-key editor, and the new
        // recording must be saved under the same id.
        File(button.dirPath, "info.json").delete()
        longPress(button)
        deck().requireView().findViewById<View>(R.id.ivCtlEdit).performClick()
        run()
        record(R.id.btnDefine, "y")
        save()
        assertEquals("[y]", DataManager.loadCstBtnInfo(deck().cstPageInfo.id, button.cstBtnInfo.id)!!.note)
    }

    @Test
    fun storedButtonsShowWithAnEmptyKeyListAndALaterBackgroundImage() {
        startLinked()
        createDeck("Deck")
        // A slider with no key for one direction must still be shown.
        store(CstButtonInfo(id = 1, type = "Slider", report0 = listOf(CstReportCell(Usage.KB_Comma, 1)), report1 = emptyList()))
        assertEquals("a slider with no key on one side", 1, buttons().size)
        val dpad = CstButtonInfo(id = 2, type = "Dpad").apply { ui.backdefault = false }
        store(dpad)
        val view = buttons().last()
        // The image is written as 0.png in the button's folder, and the update action then makes
        // the button show its background.
        main.resources.openRawResource(R.drawable.background_panel).use { File(view.dirPath, "0.png").writeBytes(it.readBytes()) }
        dpad.ui.backImage = true
        store(dpad, "emulcustom.ui.update_custom_button")
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.ivBackground).visibility)
    }

    @Test
    fun aButtonShowsItsOwnTextAndPlaysItsOwnSound() {
        startLinked()
        createDeck("Deck")
        addButton(0)
        record(R.id.btnDefine, "x")
        main.findViewById<EditText>(R.id.etForeText).setText("Cut")
        main.findViewById<View>(R.id.ivSound).performClick()
        run()
        press(DialogInterface.BUTTON_POSITIVE)
        // Confirming the sound dialog must launch ACTION_GET_CONTENT. The result hands back a
        // file, which the button must then play from its own "sound" file when tapped.
        val get = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, get.intent.action)
        val click = File(main.cacheDir, "cut.wav")
        main.resources.openRawResource(R.raw.btnsound).use { click.writeBytes(it.readBytes()) }
        shadowOf(main).receiveResult(get.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(click)))
        run()
        save()
        val button = buttons().single()
        assertEquals("Cut", button.findViewById<TextView>(R.id.tvNormal).text.toString())
        tap(button)
        assertTrue(soundPool(button.btnSound!!).wasPathPlayed(File(button.dirPath, "sound").path))
    }
}
