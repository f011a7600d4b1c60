/*
 * Edits one macro button's settings held in cstBtnInfo: a note, a foreground that is either text
 * or an image, a background that is the default or an image, and an optional sound. onCreateView
 * binds the views and attaches listeners that write changes straight into cstBtnInfo and its ui,
 * then loads the stored values into the views and runs the three update methods. Those methods set
 * which icon views are enabled and dim each icon unless its file exists under
 * filesDir/cstPageId/Key-id. Recording is toggled by broadcasts or startRecordKey, and
 * recordButtonSet and recordButtonReset restyle the record button.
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
import com.velvilio.emulcustom.ui.ReportRecord
import java.io.File

class CstMacroInfoFragment: CustomInfoFragment() {
    private lateinit var btnRecord: Button
    lateinit var etNoteText: EditText
    private lateinit var rbForeText: RadioButton
    lateinit var rbForeground: RadioButton
    private lateinit var ivForeground: ImageView
    lateinit var etForeText: EditText
    lateinit var rbBackDefault: RadioButton
    lateinit var rbBackground: RadioButton
    lateinit var ivBackground: ImageView
    lateinit var cbSound: CheckBox
    lateinit var ivSound: ImageView

    /*** 录制键盘动作 */
    private val recordOnClickListener = View.OnClickListener {
        // When a recording is active, a click ends it, sending the finish broadcast if
        // ReportRecord.data has entries and the stop broadcast if it is empty; otherwise
        // startRecordKey(0, true) starts one.
        if (ReportRecord.isActive) {
            if (ReportRecord.data.isNotEmpty()) {
                activity?.sendBroadcast(Intent("emulcustom.notify_reocrd_finish"))
            } else {
                activity?.sendBroadcast(Intent("emulcustom.notify_reocrd_stop"))
            }
        } else {
            startRecordKey(0, true)
        }
    }

    /*** Foreground单选 */
    private val foreRadioOnClickListener = View.OnClickListener {
        // Both foreground radio buttons share this listener, so the mode is read from rbForeText's
        // state rather than from which view was clicked; choosing text also clears foreImage1.
        cstBtnInfo.ui.showText = rbForeText.isChecked
        if (cstBtnInfo.ui.showText) cstBtnInfo.ui.foreImage1 = false
        updateForeItem()
    }

    /*** Background单选 */
    private val backRadioOnClickListener = View.OnClickListener {
        // Shared by both background radio buttons; backdefault simply mirrors rbBackDefault.
        cstBtnInfo.ui.backdefault = rbBackDefault.isChecked
        updateBackItem()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle? ): View? {
        val rootView = inflater.inflate(R.layout.card_cst_macro, container, false)

        btnRecord = rootView.findViewById(R.id.btnDefine)
        btnRecord.setOnClickListener(recordOnClickListener)

        etNoteText = rootView.findViewById(R.id.etNoteText)
        etNoteText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Text made only of whitespace is stored as an empty note, not as the spaces.
                if (s != null && !s.isBlank()) cstBtnInfo.note = s.toString() else cstBtnInfo.note = ""
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        rbForeText = rootView.findViewById(R.id.rbForeText)
        rbForeground = rootView.findViewById(R.id.rbForeground)
        rbForeText.setOnClickListener(foreRadioOnClickListener)
        rbForeground.setOnClickListener(foreRadioOnClickListener)

        ivForeground = rootView.findViewById(R.id.ivForeground)
        ivForeground.setOnClickListener {
            dialogChooseImage(1)
        }

        etForeText = rootView.findViewById(R.id.etForeText)
        etForeText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s != null && !s.isBlank()) cstBtnInfo.ui.foreText = s.toString()
                else cstBtnInfo.ui.foreText = ""
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        rbBackDefault = rootView.findViewById(R.id.rbBackDefault)
        rbBackground = rootView.findViewById(R.id.rbBackground)
        rbBackDefault.setOnClickListener(backRadioOnClickListener)
        rbBackground.setOnClickListener(backRadioOnClickListener)

        ivBackground = rootView.findViewById(R.id.ivBackground)
        ivBackground.setOnClickListener {
            dialogChooseImage(0)
        }

        cbSound = rootView.findViewById(R.id.cbSound)
        // The stored value is applied before the listener below is attached, so loading it neither
        // writes back nor calls updateSoundItem.
        cbSound.isChecked= cstBtnInfo.ui.showsound
        cbSound.setOnCheckedChangeListener { _, isChecked ->
            cstBtnInfo.ui.showsound = isChecked
            updateSoundItem()
        }

        ivSound = rootView.findViewById(R.id.ivSound)
        ivSound.setOnClickListener {
            dialogChooseSound()
        }

        //Data init
        etNoteText.setText(cstBtnInfo.note.ifBlank{cstBtnInfo.makeNote()})
        // setText fires the watchers above, so when the stored note is blank, cstBtnInfo.note
        // takes the text from makeNote() on first display.
        etForeText.setText(cstBtnInfo.ui.foreText)

        // Setting isChecked does not fire the click listeners, so each pair is set explicitly and
        // the matching update call follows to align alpha and enabled states.
        if (cstBtnInfo.ui.showText) {
            rbForeText.isChecked = true
            rbForeground.isChecked = false
        } else {
            rbForeText.isChecked = false
            rbForeground.isChecked = true
        }
        updateForeItem()

        if (cstBtnInfo.ui.backdefault) {
            rbBackDefault.isChecked = true
            rbBackground.isChecked = false
        } else {
            rbBackDefault.isChecked = false
            rbBackground.isChecked = true
        }
        updateBackItem()

        updateSoundItem()

        return rootView
    }

    override fun updateForeItem() {
        if (rbForeground.isChecked) {
            // For example, with cstPageId 3 and button id 7 this checks filesDir/3/Key-7/1.png;
            // without that file the icon stays at half opacity.
            val file = File(File(activity?.filesDir,"${cstPageId}${File.separator}Key-${cstBtnInfo.id}"), "1.png")
            ivForeground.alpha = if (file.exists()) 1.0f else 0.5f
        } else {
            ivForeground.alpha = 0.5f
        }
        // Only the control of the chosen foreground mode stays usable.
        etForeText.isEnabled = rbForeText.isChecked
        ivForeground.isEnabled = rbForeground.isChecked
    }

    override fun updateBackItem() {
        if (rbBackground.isChecked) {
            // The background image uses 0.png in the same per-button folder as the foreground's
            // 1.png.
            val file = File(File(activity?.filesDir,"${cstPageId}${File.separator}Key-${cstBtnInfo.id}"), "0.png")
            ivBackground.alpha = if (file.exists()) 1.0f else 0.5f
        } else {
            ivBackground.alpha = 0.5f
        }
        ivBackground.isEnabled = rbBackground.isChecked
    }

    override fun updateSoundItem() {
        if (cbSound.isChecked) {
            // The sound file is named sound, with no extension, in the same per-button folder.
            val file = File(File(activity?.filesDir,"${cstPageId}${File.separator}Key-${cstBtnInfo.id}"), "sound")
            ivSound.alpha = if (file.exists()) 1.0f else 0.5f
        } else {
            ivSound.alpha = 0.5f
        }
        ivSound.isEnabled = cbSound.isChecked
    }

    override fun recordButtonSet(idx: Int) {
        // Shows the button as the way to stop a recording, in red.
        btnRecord.text = getString(R.string.card_stop_record)
        btnRecord.setForeColor(Color.RED)
    }

    override fun recordButtonReset(idx: Int) {
        btnRecord.text = getString(R.string.card_start_record)
        btnRecord.setForeColor(Color.DKGRAY)
        // Regenerating the note replaces any typed text, and through the note watcher also
        // overwrites cstBtnInfo.note.
        etNoteText.setText(cstBtnInfo.makeNote())
    }

}
