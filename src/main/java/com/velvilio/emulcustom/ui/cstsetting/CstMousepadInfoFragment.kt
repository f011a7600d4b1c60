/*
 * Builds the mousepad settings page, loading the note, background choice and sound flag from
 * cstBtnInfo into the views and writing each user change straight back into it. The background and
 * sound icons are dimmed to half alpha and disabled unless their option is on, and reach full
 * alpha only when the matching file exists in the key's folder, built from the app files
 * directory, cstPageId and the button id. updateBackItem and updateSoundItem read the lateinit
 * views, so they can only run once onCreateView has assigned them. The foreground and record hooks
 * do nothing here.
 */
package com.velvilio.emulcustom.ui.cstsetting

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import com.velvilio.emulcustom.R
import java.io.File

/**
 *  Mousepad Info tab page
 *
 *  Note text, background image and sound settings.
 *
 */
class CstMousepadInfoFragment : CustomInfoFragment() {

    lateinit var etNoteText : EditText
    lateinit var rbBackDefault: RadioButton
    lateinit var rbBackground: RadioButton
    lateinit var ivBackground: ImageView
   //Sound
   lateinit var cbSound : CheckBox
   lateinit var ivSound : ImageView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.card_cst_mousepad, container, false)
        // EditText
        etNoteText = v.findViewById(R.id.etNoteText)
        // The text is set before the watcher is attached, so loading it does not write back into
        // cstBtnInfo.
        etNoteText.setText(cstBtnInfo.note)
        etNoteText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Blank text is stored as an empty note
                if (s != null && !s.isBlank()) {
                    // Non-blank text is stored as typed, including leading and trailing spaces.
                    cstBtnInfo.note = s.toString()
                    return
                }
                cstBtnInfo.note = ""
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        rbBackDefault = v.findViewById(R.id.rbBackDefault)
        rbBackground = v.findViewById(R.id.rbBackground)
        // Both radios share one listener, which reads only rbBackDefault's state to set
        // backdefault.
        rbBackDefault.setOnClickListener(backRadioOnClickListener)
        rbBackground.setOnClickListener(backRadioOnClickListener)
        ivBackground = v.findViewById(R.id.ivBackground)
        ivBackground.setOnClickListener { view: View? -> dialogChooseImage(0) }
        //Sound
        cbSound = v.findViewById(R.id.cbSound)
        // The checkbox is set before its listener is attached, because that listener calls
        // updateSoundItem, which needs ivSound, assigned only below.
        cbSound.isChecked = cstBtnInfo.ui.showsound
        cbSound.setOnCheckedChangeListener{buttonView, isChecked ->
            cstBtnInfo.ui.showsound = isChecked
            updateSoundItem()
        }
        ivSound = v.findViewById(R.id.ivSound)
        ivSound.setOnClickListener { view: View? -> dialogChooseSound() }
        // Both radios are set explicitly so exactly one of them matches backdefault.
        if (cstBtnInfo.ui.backdefault) {
            rbBackDefault.isChecked = true
            rbBackground.isChecked = false
        } else {
            rbBackDefault.isChecked = false
            rbBackground.isChecked = true
        }
        updateBackItem()
        updateSoundItem()
        return v
    }

    override fun updateForeItem() {
    }
    override fun updateBackItem() {
        // For example, with the custom background chosen and no 0.png present, the icon shows at
        // 0.5 but stays enabled so an image can be picked.
        ivBackground.alpha = if (rbBackground.isChecked) {
            // If the fragment is detached, filesDir is null and File resolves the path relative to
            // the working directory instead.
            val keyDir = File(
                activity?.filesDir,
                cstPageId.toString() + File.separator + "Key-" + cstBtnInfo.id
            )
            val backFile = File(keyDir, "0.png")
            if (backFile.exists()) 1.0f else 0.5f
        } else {
            0.5f
        }
        ivBackground.setEnabled(rbBackground.isChecked)
    }
    override fun updateSoundItem() {
        ivSound.alpha = if (cbSound.isChecked) {
            val keyDir = File(
                activity?.filesDir,
                cstPageId.toString() + File.separator + "Key-" + cstBtnInfo.id
            )
            val soundFile = File(keyDir, "sound")
            if (soundFile.exists()) 1.0f else 0.5f
        } else {
            0.5f
        }
        // Disabling the icon stops the sound chooser from opening while sound is off.
        ivSound.setEnabled(cbSound.isChecked)
    }

    override fun recordButtonSet(idx: Int) {
    }
    override fun recordButtonReset(idx: Int) {
    }

    // Private listener function
    private val backRadioOnClickListener = View.OnClickListener { view ->
        cstBtnInfo.ui.backdefault = rbBackDefault.isChecked
        // The icon is refreshed after every change of background choice.
        updateBackItem()
    }

}
