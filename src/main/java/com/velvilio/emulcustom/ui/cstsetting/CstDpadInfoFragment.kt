/*
 * Edits the settings of one custom d-pad button: a key report for each of four directions, a note,
 * a text label, an image per direction, a background image and a sound. onCreateView looks up the
 * widgets and attaches listeners that write straight into the inherited cstBtnInfo. It then loads
 * the saved values into the widgets and calls the three update methods. Those methods dim or
 * enable the image and sound views from the radio and checkbox state and from whether files exist
 * under filesDir/cstPageId/Key-id. recordButtonSet and recordButtonReset colour one record button
 * by slot index, and a reset of slot 0 can fill in the other three slots.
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

/**
 * cstBtnInfo, cstPageId, startRecordKey and the dialog helpers are members reached through this
 * fragment, so they come from CustomInfoFragment.
 */
class CstDpadInfoFragment : CustomInfoFragment() {

    /**
     * Every lateinit view is assigned in onCreateView, so any listener or update method that runs
     * before then throws UninitializedPropertyAccessException.
     */
    lateinit var btnRecord1: Button
    lateinit var btnRecord2: Button
    lateinit var btnRecord3: Button
    lateinit var btnRecord4: Button
    lateinit var etNoteText: EditText
    lateinit var cbForeText: CheckBox
    lateinit var etForeText: EditText
    lateinit var rbForeDefault: RadioButton
    lateinit var rbForeground: RadioButton
    lateinit var ivForeLeft: ImageView
    lateinit var ivForeRight: ImageView
    lateinit var ivForeUp: ImageView
    lateinit var ivForeDown: ImageView
    lateinit var rbBackDefault: RadioButton
    lateinit var rbBackground: RadioButton
    lateinit var ivBackground: ImageView
    lateinit var cbSound: CheckBox
    lateinit var ivSound: ImageView

    /**
     * All four record buttons share this listener. While a recording is active, any of them ends
     * it: it sends a finish broadcast if data was captured and a stop broadcast if none was.
     */
    private val recordOnClickListener = View.OnClickListener { v ->
        if (ReportRecord.isActive) {
            if (ReportRecord.data.isNotEmpty()) {
                activity?.sendBroadcast(Intent("emulcustom.notify_reocrd_finish"))
            } else {
                activity?.sendBroadcast(Intent("emulcustom.notify_reocrd_stop"))
            }
        } else {
            // Slot indices 0 to 3 follow button order, and recordButtonSet and recordButtonReset
            // use the same indices. A view that is none of the four does nothing.
            when (v) {
                btnRecord1 -> {
                    startRecordKey(0, isSingleKey = true)
                }
                btnRecord2 -> {
                    startRecordKey(1, isSingleKey = true)
                }
                btnRecord3 -> {
                    startRecordKey(2, isSingleKey = true)
                }
                btnRecord4 -> {
                    startRecordKey(3, isSingleKey = true)
                }
            }
        }
    }

    /**
     * Both foreground radios share this listener, which reads rbForeDefault instead of the clicked
     * view. Choosing default clears all four foreImage flags but leaves the image files on disk,
     * and updateForeItem checks only those files.
     */
    private val foreRadioOnClickListener = View.OnClickListener {
        this.cstBtnInfo.ui.foredefault = rbForeDefault.isChecked
        if (this.cstBtnInfo.ui.foredefault) {
            this.cstBtnInfo.ui.foreImage1 = false
            this.cstBtnInfo.ui.foreImage2 = false
            this.cstBtnInfo.ui.foreImage3 = false
            this.cstBtnInfo.ui.foreImage4 = false
        }
        updateForeItem()
    }

    /**
     * Unlike the foreground listener, this one changes no image flag.
     */
    private val backRadioOnClickListener = View.OnClickListener {
        this.cstBtnInfo.ui.backdefault = rbBackDefault.isChecked
        updateBackItem()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.card_cst_dpad, container, false)

        btnRecord1 = view.findViewById(R.id.btnDefine1)
        btnRecord1.setOnClickListener(recordOnClickListener)

        btnRecord2 = view.findViewById(R.id.btnDefine2)
        btnRecord2.setOnClickListener(recordOnClickListener)

        btnRecord3 = view.findViewById(R.id.btnDefine3)
        btnRecord3.setOnClickListener(recordOnClickListener)

        btnRecord4 = view.findViewById(R.id.btnDefine4)
        btnRecord4.setOnClickListener(recordOnClickListener)

        etNoteText = view.findViewById(R.id.etNoteText)
        // Setting the text before the watcher is attached means loading the note does not write it
        // back.
        etNoteText.setText(cstBtnInfo.note)
        etNoteText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Blank input such as "   " is stored as an empty string. Any other text is stored
                // exactly as typed, with its spaces.
                if (s == null || s.isBlank()) {
                    cstBtnInfo.note = ""
                } else {
                    cstBtnInfo.note = s.toString()
                }
            }
        })

        cbForeText = view.findViewById(R.id.cbForeText)
        // This listener uses etForeText, which is assigned only below. It is safe only because
        // isChecked is first changed at the load step further down, after etForeText exists.
        cbForeText.setOnCheckedChangeListener { button, checked ->
            this.cstBtnInfo.ui.showText = checked
            etForeText.isEnabled = checked
        }

        etForeText = view.findViewById(R.id.etForeText)
        // Unlike the note field, this watcher is attached before the load at setText below, so
        // loading writes foreText back into cstBtnInfo.
        etForeText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (s == null || s.isBlank()) {
                    cstBtnInfo.ui.foreText = ""
                } else {
                    cstBtnInfo.ui.foreText = s.toString()
                }
            }
        })

        rbForeDefault = view.findViewById(R.id.rbForeDefault)
        rbForeground = view.findViewById(R.id.rbForeground)

        rbForeDefault.setOnClickListener(foreRadioOnClickListener)
        rbForeground.setOnClickListener(foreRadioOnClickListener)

        ivForeLeft = view.findViewById(R.id.ivForeleft)
        ivForeLeft.setOnClickListener {
            // The image numbers are 1 for left, 2 for right, 3 for up, 4 for down and 0 for
            // background. They match the file names 1.png to 4.png and 0.png that the update
            // methods check.
            dialogChooseImage(1)
        }

        ivForeRight = view.findViewById(R.id.ivForeright)
        ivForeRight.setOnClickListener {
            dialogChooseImage(2)
        }

        ivForeUp = view.findViewById(R.id.ivForeup)
        ivForeUp.setOnClickListener {
            dialogChooseImage(3)
        }

        ivForeDown = view.findViewById(R.id.ivForedown)
        ivForeDown.setOnClickListener {
            dialogChooseImage(4)
        }

        rbBackDefault = view.findViewById(R.id.rbBackDefault)
        rbBackground = view.findViewById(R.id.rbBackground)

        rbBackDefault.setOnClickListener(backRadioOnClickListener)
        rbBackground.setOnClickListener(backRadioOnClickListener)

        ivBackground = view.findViewById(R.id.ivBackground)
        ivBackground.setOnClickListener {
            dialogChooseImage(0)
        }

        cbSound = view.findViewById(R.id.cbSound)
        // The checkbox is set before its listener is attached, so the load does not trigger
        // updateSoundItem here. It is called explicitly at the end instead.
        cbSound.isChecked = cstBtnInfo.ui.showsound
        cbSound.setOnCheckedChangeListener { button, checked ->
            this.cstBtnInfo.ui.showsound = checked
            updateSoundItem()
        }

        ivSound = view.findViewById(R.id.ivSound)
        ivSound.setOnClickListener {
            dialogChooseSound()
        }

        etForeText.setText(cstBtnInfo.ui.foreText)
        cbForeText.isChecked = cstBtnInfo.ui.showText
        etForeText.isEnabled = cbForeText.isChecked
        // Setting isChecked in code does not fire the radios' OnClickListeners, so updateForeItem
        // and updateBackItem are called directly after.
        if (cstBtnInfo.ui.foredefault) {
            rbForeDefault.isChecked = true
            rbForeground.isChecked = false
        } else {
            rbForeDefault.isChecked = false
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

    /**
     * A direction image is fully opaque only in custom mode and only when its file exists;
     * otherwise its alpha is 0.5. Because alpha_init equals alpha_off, default mode and a missing
     * file look the same. For example, in custom mode with only 1.png and 3.png present, left and
     * up show 1.0 while right and down show 0.5.
     */
    override fun updateForeItem() {
        val alpha_init = 0.5F
        val alpha_off = 0.5F

        var alpha_l = alpha_init
        var alpha_r = alpha_init
        var alpha_u = alpha_init
        var alpha_d = alpha_init
        if (rbForeground.isChecked) {
            // When the fragment has no activity, filesDir is null, and java.io.File then treats
            // the child string as a relative path on its own.
            val foreDir = File(
                activity?.filesDir, "${cstPageId}${File.separator}Key-${cstBtnInfo.id}"
            )
            val fore1 = File(foreDir, "1.png")
            alpha_l = if (fore1.exists()) 1F else alpha_off
            val fore2 = File(foreDir, "2.png")
            alpha_r = if (fore2.exists()) 1F else alpha_off
            val fore3 = File(foreDir, "3.png")
            alpha_u = if (fore3.exists()) 1F else alpha_off
            val fore4 = File(foreDir, "4.png")
            alpha_d = if (fore4.exists()) 1F else alpha_off
        }
        ivForeLeft.alpha = alpha_l
        ivForeRight.alpha = alpha_r
        ivForeUp.alpha = alpha_u
        ivForeDown.alpha = alpha_d

        // Disabled image views ignore clicks, so images can be chosen only while the custom
        // foreground radio is checked.
        ivForeLeft.isEnabled = rbForeground.isChecked
        ivForeRight.isEnabled = rbForeground.isChecked
        ivForeUp.isEnabled = rbForeground.isChecked
        ivForeDown.isEnabled = rbForeground.isChecked
    }

    /**
     * Follows the same pattern as updateForeItem, using the single file 0.png and the background
     * radio.
     */
    override fun updateBackItem() {
        val alpha_init = 0.5F
        val alpha_off = 0.5F
        if (rbBackground.isChecked) {
            val backDir = File(
                activity?.filesDir, "${cstPageId}${File.separator}Key-${cstBtnInfo.id}"
            )
            val back = File(backDir, "0.png")
            ivBackground.alpha = if (back.exists()) 1F else alpha_off
        } else {
            ivBackground.alpha = alpha_init
        }
        ivBackground.isEnabled = rbBackground.isChecked
    }

    /**
     * The sound file is named "sound" with no extension. Its view is enabled only while the sound
     * checkbox is checked.
     */
    override fun updateSoundItem() {
        val alpha_init = 0.5F
        val alpha_off = 0.5F
        if (cbSound.isChecked) {
            val soundDir = File(
                activity?.filesDir, "${cstPageId}${File.separator}Key-${cstBtnInfo.id}"
            )
            val sound = File(soundDir, "sound")
            ivSound.alpha = if (sound.exists()) 1F else alpha_off
        } else {
            ivSound.alpha = alpha_init
        }
        ivSound.isEnabled = cbSound.isChecked
    }

    /**
     * Red text marks the slot being recorded. An idx outside 0 to 3 changes nothing.
     */
    override fun recordButtonSet(idx: Int) {
        val foreColor = Color.RED
        when (idx) {
            0 -> {
                btnRecord1.setForeColor(foreColor)
            }
            1 -> {
                btnRecord2.setForeColor(foreColor)
            }
            2 -> {
                btnRecord3.setForeColor(foreColor)
            }
            3 -> {
                btnRecord4.setForeColor(foreColor)
            }
        }
    }

    override fun recordButtonReset(idx: Int) {
        // Dark gray restores the idle look of the button for that slot.
        val foreColor = Color.DKGRAY
        when (idx) {
            0 -> {
                btnRecord1.setForeColor(foreColor)
            }
            1 -> {
                btnRecord2.setForeColor(foreColor)
            }
            2 -> {
                btnRecord3.setForeColor(foreColor)
            }
            3 -> {
                btnRecord4.setForeColor(foreColor)
            }
        }
        // A known key on the first direction fills in the matching keys for the other three
        if (idx == 0) {
            // Only the usage of the first cell of report0 is checked. A match overwrites any
            // earlier recordings in slots 1 to 3. For example, recording A in slot 0 sets slot 1
            // to D, slot 2 to W and slot 3 to S. Any other usage leaves those slots as they were.
            val report0 = cstBtnInfo.report0
            if (!report0.isNullOrEmpty()) {
                when (report0.get(0).usage) {
                    Usage.KB_A -> {
                        cstBtnInfo.report1 = listOf(CstReportCell(Usage.KB_D, 1))
                        cstBtnInfo.report2 = listOf(CstReportCell(Usage.KB_W, 1))
                        cstBtnInfo.report3 = listOf(CstReportCell(Usage.KB_S, 1))
                    }
                    Usage.KB_LeftArrow -> {
                        cstBtnInfo.report1 = listOf(CstReportCell(Usage.KB_RightArrow, 1))
                        cstBtnInfo.report2 = listOf(CstReportCell(Usage.KB_UpArrow, 1))
                        cstBtnInfo.report3 = listOf(CstReportCell(Usage.KB_DownArrow, 1))
                    }
                    Usage.KB_Home -> {
                        cstBtnInfo.report1 = listOf(CstReportCell(Usage.KB_End, 1))
                        cstBtnInfo.report2 = listOf(CstReportCell(Usage.KB_PageUp, 1))
                        cstBtnInfo.report3 = listOf(CstReportCell(Usage.KB_PageDown, 1))
                    }
                    Usage.KP_4_and_LeftArrow -> {
                        cstBtnInfo.report1 = listOf(CstReportCell(Usage.KP_6_and_RightArrow, 1))
                        cstBtnInfo.report2 = listOf(CstReportCell(Usage.KP_8_and_UpArrow, 1))
                        cstBtnInfo.report3 = listOf(CstReportCell(Usage.KP_2_and_DownArrow, 1))
                    }
                    else -> {
                    }
                }
            }
        }
        // Every reset replaces the note with the generated one, discarding typed text. The note
        // watcher then stores that text back into cstBtnInfo.note, or an empty string if it is
        // blank.
        etNoteText.setText(cstBtnInfo.makeNote())
    }
}
