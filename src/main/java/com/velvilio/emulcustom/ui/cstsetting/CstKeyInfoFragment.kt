/*
 * Edits one custom key's settings: its note, a foreground shown as text or as an image, a default
 * or image background, an optional sound, and a record button. onCreateView binds the views, fills
 * them from cstBtnInfo and attaches listeners that write each edit straight back into cstBtnInfo.
 * The update methods dim each icon unless its option is selected and a matching file exists in the
 * key's folder under filesDir. Recording is started, stopped or finished through the record
 * button, and the inherited recordButtonSet/recordButtonReset hooks recolor it and refresh the
 * note.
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

class CstKeyInfoFragment : CustomInfoFragment() {
    /**
     * These lateinit views are only assigned in onCreateView, so the update and record hooks must
     * not run before it.
     */
    lateinit var btnRecord: Button
    lateinit var etNoteText: EditText
    lateinit var etForeText: EditText
    lateinit var rbForeText: RadioButton
    lateinit var rbForeground: RadioButton
    lateinit var ivForeground: ImageView
    lateinit var rbBackDefault: RadioButton
    lateinit var rbBackground: RadioButton
    lateinit var ivBackground: ImageView
    lateinit var cbSound: CheckBox
    lateinit var ivSound: ImageView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.card_cst_button, container, false)

        btnRecord = view.findViewById<Button>(R.id.btnDefine)
        btnRecord.setOnClickListener(recordOnClickListener)

        etNoteText = view.findViewById<EditText>(R.id.etNoteText)
        // A blank stored note is replaced in the field by makeNote(); it is not written back until
        // the user edits the text.
        var notetxt = cstBtnInfo.note
        if (notetxt.isBlank())
            notetxt = cstBtnInfo.makeNote()
        etNoteText.setText(notetxt)

        etNoteText.addTextChangedListener( object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Whitespace-only input is stored as an empty note rather than kept as typed.
            override fun afterTextChanged(s: Editable?) {
                if (s == null || s.isBlank())
                    cstBtnInfo.note = ""
                else
                    cstBtnInfo.note = s.toString()

            }
        })

        rbForeText = view.findViewById<RadioButton>(R.id.rbForeText)
        rbForeground = view.findViewById<RadioButton>(R.id.rbForeground)

        rbForeText.setOnClickListener(foreRadioOnClickListener)
        rbForeground.setOnClickListener(foreRadioOnClickListener)

        ivForeground = view.findViewById<ImageView>(R.id.ivForeground)
        ivForeground.setOnClickListener {
            // Index 1 pairs with the "1.png" file checked in updateForeItem.
            dialogChooseImage(1)
        }

        etForeText = view.findViewById<EditText>(R.id.etForeText)
        etForeText.setText(cstBtnInfo.ui.foreText)
        etForeText.addTextChangedListener( object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // As with the note, blank foreground text is stored as "".
            override fun afterTextChanged(s: Editable?) {
                if (s == null || s.isBlank())
                    cstBtnInfo.ui.foreText = ""
                else
                    cstBtnInfo.ui.foreText = s.toString()
            }
        })

        rbBackDefault = view.findViewById<RadioButton>(R.id.rbBackDefault)
        rbBackground = view.findViewById<RadioButton>(R.id.rbBackground)

        rbBackDefault.setOnClickListener(backRadioOnClickListener)
        rbBackground.setOnClickListener(backRadioOnClickListener)

        ivBackground = view.findViewById<ImageView>(R.id.ivBackground)
        ivBackground.setOnClickListener {
            // Index 0 pairs with the "0.png" file checked in updateBackItem.
            dialogChooseImage(0)
        }

        cbSound = view.findViewById<CheckBox>(R.id.cbSound)
        // The box is checked before its listener is attached, so this initial value does not
        // trigger a write back or an extra updateSoundItem.
        cbSound.isChecked = cstBtnInfo.ui.showsound
        cbSound.setOnCheckedChangeListener { _, isChecked ->
            cstBtnInfo.ui.showsound = isChecked
            updateSoundItem()
        }

        ivSound = view.findViewById<ImageView>(R.id.ivSound)
        ivSound.setOnClickListener {
            dialogChooseSound()
        }

        // Setting isChecked here does not fire the click listeners, so showText and foreImage1
        // stay unchanged while the radios are set up.
        if(cstBtnInfo.ui.showText) {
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

        return view
    }

    override fun updateForeItem() {
        if(rbForeground.isChecked) {
            // The key's files live in filesDir/<cstPageId>/Key-<id>; if activity is null the
            // File(null, path) form resolves that path without a parent.
            val icondir = File(activity?.filesDir, cstPageId.toString() + File.separator + "Key-" + cstBtnInfo.id);
            val drawPath = File(icondir, "1.png");
            // Full opacity is used only when the image option is selected and the file exists; for
            // example, a selected image radio with no 1.png on disk still shows 0.5.
            var alfval = 0.5f
            if (drawPath.exists())
                alfval = 1.0f

            ivForeground.alpha = alfval
        } else {
            ivForeground.alpha = 0.5f
        }

        // Only the control for the chosen foreground mode stays editable.
        etForeText.isEnabled = rbForeText.isChecked
        ivForeground.isEnabled = rbForeground.isChecked
    }

    override fun updateBackItem() {
        if(rbBackground.isChecked) {
            val icondir = File(activity?.filesDir, cstPageId.toString() + File.separator + "Key-" + cstBtnInfo.id);
            val drawPath = File(icondir, "0.png");
            var alfval = 0.5f
            if (drawPath.exists())
                alfval = 1.0f

            ivBackground.alpha = alfval
        } else {
            ivBackground.alpha = 0.5f
        }

        // The background image can be picked only while the image background radio is selected.
        ivBackground.isEnabled = rbBackground.isChecked
    }

    override fun updateSoundItem() {
        if(cbSound.isChecked) {
            val icondir = File(activity?.filesDir, cstPageId.toString() + File.separator + "Key-" + cstBtnInfo.id);
            // The sound is looked up as a file named "sound" in the same per-key folder as the
            // images.
            val soundPath = File(icondir, "sound");
            var alfval = 0.5f
            if (soundPath.exists())
                alfval = 1.0f

            ivSound.alpha = alfval
        } else {
            ivSound.alpha = 0.5f
        }

        ivSound.isEnabled = cbSound.isChecked
    }

    override fun recordButtonSet(idx: Int) {
        // Red marks the button while recording is active.
        btnRecord.setForeColor(Color.RED)
    }

    override fun recordButtonReset(idx: Int) {
        btnRecord.setForeColor(Color.DKGRAY)

        // After recording, the note field is regenerated from the key info, and the field's
        // watcher then stores that text as the note.
        etNoteText.setText(cstBtnInfo.makeNote())

        // An empty foreground label is filled from the key's name, but a label the user typed is
        // kept.
        if (cstBtnInfo.ui.foreText.isBlank()) {
            cstBtnInfo.ui.foreText = cstBtnInfo.name
            etForeText.setText(cstBtnInfo.ui.foreText)
        }
    }

    private val recordOnClickListener = View.OnClickListener {
        // While recording, a press ends it: the stop broadcast is sent when nothing was captured,
        // and the finish broadcast is sent otherwise.
        if (ReportRecord.isActive) {
            if (ReportRecord.data.isEmpty())
                activity?.sendBroadcast(Intent("emulcustom.notify_reocrd_stop"))
            else
                activity?.sendBroadcast(Intent("emulcustom.notify_reocrd_finish"))

            return@OnClickListener
        }

        // The listener only reaches this call when no recording is active.
        startRecordKey(0)
    }

    private val foreRadioOnClickListener = View.OnClickListener {
        cstBtnInfo.ui.showText = rbForeText.isChecked

        // Choosing text clears foreImage1; choosing the image radio leaves it as it was.
        if (cstBtnInfo.ui.showText)
            cstBtnInfo.ui.foreImage1 = false

        updateForeItem()
    }

    private val backRadioOnClickListener = View.OnClickListener {
        // The background radios only set the flag; the image file itself is chosen through
        // ivBackground.
        cstBtnInfo.ui.backdefault = rbBackDefault.isChecked

        updateBackItem()
    }
}
