/*
 * Edits one knob-style custom key, held in the inherited cstBtnInfo, through the card_cst_knob
 * layout. Every widget listener writes its change straight into cstBtnInfo or cstBtnInfo.ui. The
 * record buttons start recording with index 0 or 1, or end a recording that is already running by
 * sending a broadcast. The overridden hooks recolor the buttons, and after index 0 is recorded
 * they fill report1 with the opposite key. The update*Item methods dim or enable each media
 * preview by checking for files under filesDir/<cstPageId>/Key-<id>.
 */
package com.velvilio.emulcustom.ui.cstsetting

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import com.velvilio.emulcustom.R
import com.velvilio.emulcustom.hid.Usage
import com.velvilio.emulcustom.keyinfo.CstReportCell
import com.velvilio.emulcustom.ui.ReportRecord
import java.io.File

class CstKnobInfoFragment : CustomInfoFragment() {

    /**
     * btnRecord1 stands for index 0 and btnRecord2 for index 1, both here and in recordButtonSet
     * and recordButtonReset.
     */
    lateinit var btnRecord1 : Button
    lateinit var btnRecord2 : Button

    lateinit var etNoteText : EditText

    lateinit var cbForeText : CheckBox
    lateinit var etForeText : EditText

    lateinit var rbForeDefault : RadioButton
    lateinit var rbForeground : RadioButton
    lateinit var ivForeground : ImageView

    lateinit var rbBackDefault : RadioButton
    lateinit var rbBackground : RadioButton
    lateinit var ivBackground : ImageView

    lateinit var cbSound : CheckBox
    lateinit var ivSound : ImageView

    // Check button
    private val recordOnClickListener = View.OnClickListener { btn ->
        // If it is listening, the button is automatically stop recording
        if (ReportRecord.isActive) {
            // While recording is active, either button ends it: captured data sends the finish
            // broadcast, and no data sends the stop broadcast.
            if (ReportRecord.data.isNotEmpty()) {
                activity?.sendBroadcast(Intent("emulcustom.notify_reocrd_finish"))
            } else {
                activity?.sendBroadcast(Intent("emulcustom.notify_reocrd_stop"))
            }
        } else {
            // Else, start record
            when(btn) {
                // `when` matches the clicked view against each button, so a view that is neither
                // button does nothing.
                btnRecord1 -> startRecordKey(0)
                btnRecord2 -> startRecordKey(1)
            }
        }
    }

    // Check Default / Image Radio Box
    private val foreRadioOnClickListener = View.OnClickListener { btn ->
        // update foreground default flag
        cstBtnInfo.ui.foredefault = rbForeDefault.isChecked

        // If it changes to default, removes all image
        if (cstBtnInfo.ui.foredefault) {
            // Switching to default clears all four foreground image flags. Switching to image mode
            // keeps the flags as they were.
            cstBtnInfo.ui.foreImage1 = false
            cstBtnInfo.ui.foreImage2 = false
            cstBtnInfo.ui.foreImage3 = false
            cstBtnInfo.ui.foreImage4 = false
        }

        updateForeItem()
    }

    // Check Default / Image Radio Box
    private val backRadioOnClickListener = View.OnClickListener { btn ->
        // update background default flag
        cstBtnInfo.ui.backdefault = rbBackDefault.isChecked

        // The background has no image flags to clear, so only the default flag and the preview are
        // updated.
        updateBackItem()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.card_cst_knob, container, false)

        btnRecord1 = root.findViewById(R.id.btnDefine1)
        btnRecord1.setOnClickListener(recordOnClickListener)

        btnRecord2 = root.findViewById(R.id.btnDefine2)
        btnRecord2.setOnClickListener(recordOnClickListener)

        etNoteText = root.findViewById(R.id.etNoteText)
        // The note is filled in before the watcher is attached, so this first setText does not
        // write back into cstBtnInfo.
        etNoteText.setText(cstBtnInfo.note)
        etNoteText.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Blank text, including whitespace only, is stored as "", so "  " becomes "".
                if (s == null || s.isBlank()) {
                    cstBtnInfo.note = ""
                } else {
                    cstBtnInfo.note = s.toString()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        cbForeText = root.findViewById(R.id.cbForeText)
        // The lambda reads etForeText, which is only assigned just below. The checked state is
        // restored later in onCreateView, so the lambda first runs after etForeText exists.
        cbForeText.setOnCheckedChangeListener { cb, isChecked ->
            cstBtnInfo.ui.showText = isChecked
            etForeText.isEnabled = isChecked
        }

        etForeText = root.findViewById(R.id.etForeText)
        etForeText.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The same blank rule applies to foreText: whitespace-only input is stored as "".
                if (s == null || s.isBlank()) {
                    cstBtnInfo.ui.foreText = ""
                } else {
                    cstBtnInfo.ui.foreText = s.toString()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // Foreground
        rbForeDefault = root.findViewById(R.id.rbForeDefault)
        rbForeground = root.findViewById(R.id.rbForeground)
        rbForeDefault.setOnClickListener(foreRadioOnClickListener)
        rbForeground.setOnClickListener(foreRadioOnClickListener)

        ivForeground = root.findViewById(R.id.ivForeground)
        ivForeground.setOnClickListener {
            dialogChooseImage(1)
        }

        // Background
        rbBackDefault = root.findViewById(R.id.rbBackDefault)
        rbBackground = root.findViewById(R.id.rbBackground)
        rbBackDefault.setOnClickListener(backRadioOnClickListener)
        rbBackground.setOnClickListener(backRadioOnClickListener)

        ivBackground = root.findViewById(R.id.ivBackground)
        ivBackground.setOnClickListener {
            dialogChooseImage(0)
        }

        // Sound Effect
        cbSound = root.findViewById(R.id.cbSound)
        // The saved state is restored before the listener is attached, so it is not written back
        // here. updateSoundItem is called explicitly at the end of onCreateView.
        cbSound.isChecked = cstBtnInfo.ui.showsound
        cbSound.setOnCheckedChangeListener { cb, isChecked ->
            cstBtnInfo.ui.showsound = isChecked
            updateSoundItem()
        }

        ivSound = root.findViewById(R.id.ivSound)
        ivSound.setOnClickListener {
            dialogChooseSound()
        }

        // Both watchers are already attached at this point. This setText writes foreText back, so
        // blank text becomes "". Setting the checkbox fires its listener only if the state
        // changes, so the next line sets the enabled state for the case where it does not change.
        etForeText.setText(cstBtnInfo.ui.foreText)
        cbForeText.isChecked = cstBtnInfo.ui.showText
        etForeText.isEnabled = cbForeText.isChecked

        // Foreground
        if (cstBtnInfo.ui.foredefault) {
            // Setting isChecked in code does not fire the OnClickListeners, so the model is not
            // touched here. updateForeItem then refreshes the preview.
            rbForeDefault.isChecked = true
            rbForeground.isChecked = false
        } else {
            rbForeDefault.isChecked = false
            rbForeground.isChecked = true
        }

        updateForeItem()

        // Background
        if (cstBtnInfo.ui.backdefault) {
            rbBackDefault.isChecked = true
            rbBackground.isChecked = false
        } else {
            rbBackDefault.isChecked = false
            rbBackground.isChecked = true
        }

        updateBackItem()

        // Sound Effect
        updateSoundItem()

        return root
    }

    /**
     * The foreground preview is clickable only in image mode. It is fully opaque only if 1.png
     * exists, for example filesDir/3/Key-7/1.png for page 3 and key 7. In every other case it is
     * drawn at half opacity.
     */
    override fun updateForeItem() {
        // Item
        if (rbForeground.isChecked) {
            val imgFolder = File(activity?.filesDir, cstPageId.toString() + File.separator + "Key-"+ cstBtnInfo.id)
            val img1 = File(imgFolder, "1.png")
            ivForeground.alpha = if (img1.exists()) 1f else 0.5f
        } else {
            ivForeground.alpha = 0.5f
        }

        ivForeground.isEnabled = rbForeground.isChecked
    }

    override fun updateBackItem() {
        // Item
        if (rbBackground.isChecked) {
            // The background follows the same rule but checks for 0.png in the same folder.
            val imgFolder = File(activity?.filesDir, cstPageId.toString() + File.separator + "Key-"+ cstBtnInfo.id)
            val backImg = File(imgFolder, "0.png")
            ivBackground.alpha = if (backImg.exists()) 1f else 0.5f
        } else {
            ivBackground.alpha = 0.5f
        }

        ivBackground.isEnabled = rbBackground.isChecked
    }

    override fun updateSoundItem() {
        // Item
        if (cbSound.isChecked) {
            val imgFolder = File(activity?.filesDir, cstPageId.toString() + File.separator + "Key-"+ cstBtnInfo.id)
            // The sound preview is gated by the checkbox, not by a radio pair, and looks for a
            // file named "sound".
            val soundFile = File(imgFolder, "sound")
            ivSound.alpha = if (soundFile.exists()) 1f else 0.5f
        } else {
            ivSound.alpha = 0.5f
        }

        ivSound.isEnabled = cbSound.isChecked
    }

    override fun recordButtonSet(idx: Int) {
        // Only indices 0 and 1 are handled. Any other index leaves both buttons unchanged.
        when (idx) {
            0 -> {
                btnRecord1.setForeColor(Color.RED)
            }
            1 -> {
                btnRecord2.setForeColor(Color.RED)
            }
        }
    }

    override fun recordButtonReset(idx: Int) {
        // change color
        when (idx) {
            // Dark gray returns the button to its idle color after recording.
            0 -> {
                btnRecord1.setForeColor(Color.DKGRAY)
            }
            1 -> {
                btnRecord2.setForeColor(Color.DKGRAY)
            }
        }

        // Create reverse action
        if (idx == 0) {
            // This runs only for index 0 when report0 has at least one cell, and only the usage of
            // the first cell is checked. A matched usage replaces report1 with a single cell
            // holding the paired usage and 1. For example, KB_LeftArrow gives [KB_RightArrow, 1].
            // The pairs work in one direction only: a recorded KB_RightArrow, or any usage that is
            // not listed, leaves report1 as it was.
            if (!cstBtnInfo.report0.isNullOrEmpty()) {
                when(cstBtnInfo.report0!![0].usage) {
                    Usage.KB_LeftArrow -> {
                        cstBtnInfo.report1 = listOf(CstReportCell(Usage.KB_RightArrow, 1))
                    }
                    Usage.KB_DownArrow -> {
                        cstBtnInfo.report1 = listOf(CstReportCell(Usage.KB_UpArrow, 1))
                    }
                    Usage.KB_Home -> {
                        cstBtnInfo.report1 = listOf(CstReportCell(Usage.KB_End, 1))
                    }
                    Usage.KB_PageDown -> {
                        cstBtnInfo.report1 = listOf(CstReportCell(Usage.KB_PageUp, 1))
                    }
                    Usage.KB_Bracket_Left -> {
                        cstBtnInfo.report1 = listOf(CstReportCell(Usage.KB_Bracket_Right, 1))
                    }
                    Usage.KB_Comma -> {
                        cstBtnInfo.report1 = listOf(CstReportCell(Usage.KB_Period, 1))
                    }
                    Usage.KB_Minus -> {
                        cstBtnInfo.report1 = listOf(CstReportCell(Usage.KB_Equal_and_Plus, 1))
                    }
                    Usage.KP_Minus -> {
                        cstBtnInfo.report1 = listOf(CstReportCell(Usage.KP_Plus, 1))
                    }
                    Usage.CS_Volume_Down -> {
                        cstBtnInfo.report1 = listOf(CstReportCell(Usage.CS_Volume_Up, 1))
                    }
                    Usage.CS_DisplayBrightness_Dec -> {
                        cstBtnInfo.report1 = listOf(CstReportCell(Usage.CS_DisplayBrightness_Inc, 1))
                    }
                    Usage.CS_Fast_Rewind -> {
                        cstBtnInfo.report1 = listOf(CstReportCell(Usage.CS_Fast_Forward, 1))
                    }
                    Usage.CS_Scan_Pre_Track -> {
                        cstBtnInfo.report1 = listOf(CstReportCell(Usage.CS_Scan_Next_Track, 1))
                    }
                    else -> {

                    }
                }
            }
        }

        // This runs for both indices. Because the note watcher is attached, setText also stores
        // the generated text in cstBtnInfo.note, and blank text is stored as "".
        etNoteText.setText(cstBtnInfo.makeNote())
    }
}
