/*
 * Edits the slider card of a custom key. Each widget change is written straight into cstBtnInfo or
 * its ui block. onCreateView registers the listeners first and then loads the stored values into
 * the widgets. It ends by calling the three update methods, so the first screen is drawn by the
 * same code that runs after a user change. The update methods dim each image or sound icon unless
 * its option is chosen and the matching file exists under filesDir/<cstPageId>/Key-<id>. Two
 * record buttons drive recording slots 0 and 1. After slot 0 is recorded, recordButtonReset can
 * fill slot 1 with the opposite key.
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
 * The widget fields are lateinit and are set in onCreateView, so any listener or update method
 * that reads them earlier throws.
 */
class CstSliderInfoFragment : CustomInfoFragment() {

	lateinit var etNoteText: EditText
	lateinit var cbForeText: CheckBox
	lateinit var etForeText: EditText
	lateinit var btnRecord1: Button
	lateinit var btnRecord2: Button
	lateinit var rbForeDefault: RadioButton
	lateinit var rbForeground: RadioButton
	lateinit var ivForeLeft: ImageView
	lateinit var ivForeRight: ImageView
	lateinit var rbBackDefault: RadioButton
	lateinit var rbBackground: RadioButton
	lateinit var ivBackground: ImageView
	lateinit var cbSound: CheckBox
	lateinit var ivSound: ImageView

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		val view = inflater.inflate(R.layout.card_cst_slider, container, false)
		btnRecord1 = view.findViewById(R.id.btnDefine1)
		btnRecord1.setOnClickListener(recordOnClickListener)
		btnRecord2 = view.findViewById(R.id.btnDefine2)
		btnRecord2.setOnClickListener(recordOnClickListener)
		etNoteText = view.findViewById(R.id.etNoteText)
		// The note is loaded before its watcher is attached, so loading the text does not write it
		// back.
		etNoteText.setText(cstBtnInfo.note)
		etNoteText.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
			override fun afterTextChanged(s: Editable?) {
				// Text that is blank or only whitespace is stored as an empty string, not as the
				// spaces that were typed.
				if (s.isNullOrBlank()) {
					cstBtnInfo.note = ""
				} else {
					cstBtnInfo.note = s.toString()
				}
			}
		})
		cbForeText = view.findViewById(R.id.cbForeText)
		// This listener reads etForeText, which is assigned only further down. That is safe only
		// because the listener first fires at the isChecked assignment near the end of this
		// method.
		cbForeText.setOnCheckedChangeListener { _, isChecked ->
			cstBtnInfo.ui.showText = isChecked
			etForeText.isEnabled = isChecked
		}
		etForeText = view.findViewById(R.id.etForeText)
		etForeText.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
			override fun afterTextChanged(s: Editable?) {
				if (s.isNullOrBlank()) {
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
		ivForeLeft.setOnClickListener { dialogChooseImage(1) }
		ivForeRight = view.findViewById(R.id.ivForeright)
		ivForeRight.setOnClickListener { dialogChooseImage(2) }
		rbBackDefault = view.findViewById(R.id.rbBackDefault)
		rbBackground = view.findViewById(R.id.rbBackground)
		rbBackDefault.setOnClickListener(backRadioOnClickListener)
		rbBackground.setOnClickListener(backRadioOnClickListener)
		ivBackground = view.findViewById(R.id.ivBackground)
		ivBackground.setOnClickListener { dialogChooseImage(0) }
		cbSound = view.findViewById(R.id.cbSound)
		// The stored value is set before the listener is attached, so loading does not fire
		// updateSoundItem early. The explicit call at the end does that instead.
		cbSound.isChecked = cstBtnInfo.ui.showsound
		cbSound.setOnCheckedChangeListener { _, isChecked ->
			cstBtnInfo.ui.showsound = isChecked
			updateSoundItem()
		}
		ivSound = view.findViewById(R.id.ivSound)
		ivSound.setOnClickListener { dialogChooseSound() }

		etForeText.setText(cstBtnInfo.ui.foreText)
		cbForeText.isChecked = cstBtnInfo.ui.showText
		// Enabling is set here directly because the checkbox listener fires only when the checked
		// value actually changes.
		etForeText.isEnabled = cbForeText.isChecked
		// Both radio buttons are set explicitly because the pair is handled through click
		// listeners. Setting isChecked in code fires no click, so cstBtnInfo is not touched during
		// loading.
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
	 * An icon is shown at full alpha only when the custom foreground is chosen and its file
	 * exists. For example, a custom foreground with only 1.png saved gives a left alpha of 1.0 and
	 * a right alpha of 0.5. The icons are disabled under the default option, so the image chooser
	 * cannot be opened.
	 */
	override fun updateForeItem() {
		val leftAlpha: Float
		val rightAlpha: Float

		if (rbForeground.isChecked) {
			val folder = File(activity?.filesDir,cstPageId.toString() + File.separator + "Key-" + cstBtnInfo.id)
			leftAlpha = if (File(folder,"1.png").exists()) 1.0f else 0.5f
			rightAlpha = if (File(folder,"2.png").exists()) 1.0f else 0.5f
		}
		else{
			leftAlpha = 0.5f
			rightAlpha = 0.5f
		}
		ivForeLeft.alpha = leftAlpha
		ivForeRight.alpha = rightAlpha
		ivForeLeft.isEnabled = rbForeground.isChecked
		ivForeRight.isEnabled = rbForeground.isChecked
	}
	/**
	 * Works the same way as updateForeItem, but for the single background image 0.png.
	 */
	override fun updateBackItem() {
		val alpha: Float
		if (rbBackground.isChecked) {
			val folder = File(activity?.filesDir,cstPageId.toString() + File.separator + "Key-" + cstBtnInfo.id)
			alpha = if (File(folder,"0.png").exists()) 1.0f else 0.5f
		}
		else{
			alpha = 0.5f
		}
		ivBackground.alpha = alpha
		ivBackground.isEnabled = rbBackground.isChecked
	}
	/**
	 * Checks for a file named sound with no extension in the same key folder.
	 */
	override fun updateSoundItem() {
		val alpha: Float
		if (cbSound.isChecked) {
			val folder = File(activity?.filesDir,cstPageId.toString() + File.separator + "Key-" + cstBtnInfo.id)
			alpha = if (File(folder,"sound").exists()) 1.0f else 0.5f
		}
		else{
			alpha = 0.5f
		}
		ivSound.alpha = alpha
		ivSound.isEnabled = cbSound.isChecked
	}

	/**
	 * Index 0 maps to btnRecord1 and index 1 maps to btnRecord2. Any other index leaves both
	 * buttons unchanged.
	 */
	override fun recordButtonSet(idx: Int) {
		when(idx){
			0-> btnRecord1.setForeColor(Color.RED)
			1-> btnRecord2.setForeColor(Color.RED)
		}
	}
	override fun recordButtonReset(idx: Int) {
		when(idx){
			0-> btnRecord1.setForeColor(Color.DKGRAY)
			1-> btnRecord2.setForeColor(Color.DKGRAY)
		}
		// Only the first cell of report0 is checked. If it is one of the listed keys, report1 is
		// replaced by a single cell holding the counterpart key with value 1, and anything
		// recorded in slot 1 is lost. For example, KB_LeftArrow in report0 gives report1 =
		// [KB_RightArrow, 1]. Other usages leave report1 alone.
		if (idx == 0 && cstBtnInfo.report0?.isNotEmpty() == true) {
			when (cstBtnInfo.report0!![0].usage) {
				Usage.KB_LeftArrow -> cstBtnInfo.report1 = listOf(
					CstReportCell(Usage.KB_RightArrow, 1)
				)

				Usage.KB_DownArrow -> cstBtnInfo.report1 = listOf(
					CstReportCell(Usage.KB_UpArrow, 1)
				)

				Usage.KB_Home -> cstBtnInfo.report1 = listOf(
					CstReportCell(Usage.KB_End, 1)
				)

				Usage.KB_PageDown -> cstBtnInfo.report1 = listOf(
					CstReportCell(Usage.KB_PageUp, 1)
				)

				Usage.KB_Minus -> cstBtnInfo.report1 = listOf(
					CstReportCell(Usage.KB_Equal_and_Plus, 1)
				)

				Usage.KB_Bracket_Left -> cstBtnInfo.report1 = listOf(
					CstReportCell(Usage.KB_Bracket_Right, 1)
				)

				Usage.KB_Comma -> cstBtnInfo.report1 = listOf(
					CstReportCell(Usage.KB_Period, 1)
				)

				Usage.KP_Minus -> cstBtnInfo.report1 = listOf(
					CstReportCell(Usage.KP_Plus, 1)
				)

				Usage.CS_Volume_Down -> cstBtnInfo.report1 = listOf(
					CstReportCell(Usage.CS_Volume_Up, 1)
				)

				Usage.CS_DisplayBrightness_Dec -> cstBtnInfo.report1 = listOf(
					CstReportCell(Usage.CS_DisplayBrightness_Inc, 1)
				)

				Usage.CS_Fast_Rewind -> cstBtnInfo.report1 = listOf(
					CstReportCell(Usage.CS_Fast_Forward, 1)
				)

				Usage.CS_Scan_Pre_Track -> cstBtnInfo.report1 = listOf(
					CstReportCell(Usage.CS_Scan_Next_Track, 1)
				)

				else -> {}
			}
		}
		// The note is rebuilt after every reset, for either index, and replaces any typed note.
		// The note watcher then stores the new text in cstBtnInfo.note.
		etNoteText.setText(cstBtnInfo.makeNote())
	}

	/**
	 * The same button both starts and ends a recording. While ReportRecord is active, either
	 * button broadcasts finish if data was captured and stop if none was. Otherwise the button
	 * starts recording into its own slot.
	 */
	private val recordOnClickListener = View.OnClickListener { v ->
		if (ReportRecord.isActive) {
			if(ReportRecord.data.isNotEmpty()){
				activity?.sendBroadcast(Intent("emulcustom.notify_reocrd_finish"))
			}
			else{
				activity?.sendBroadcast(Intent("emulcustom.notify_reocrd_stop"))
			}
		}
		else {
			if(v == btnRecord1){
				startRecordKey(0)
			}
			else if(v == btnRecord2){
				startRecordKey(1)
			}
		}
	}
	/**
	 * foredefault is taken from the radio state after the click. Choosing the default also clears
	 * the four foreImage flags.
	 */
	private val foreRadioOnClickListener = View.OnClickListener {
		cstBtnInfo.ui.foredefault = rbForeDefault.isChecked
		if(cstBtnInfo.ui.foredefault){
			cstBtnInfo.ui.foreImage1 = false
			cstBtnInfo.ui.foreImage2 = false
			cstBtnInfo.ui.foreImage3 = false
			cstBtnInfo.ui.foreImage4 = false
		}
		updateForeItem()
	}
	/**
	 * Unlike the foreground handler, this one clears no image flags. It only stores the choice and
	 * refreshes the icon.
	 */
	private val backRadioOnClickListener = View.OnClickListener {
		cstBtnInfo.ui.backdefault = rbBackDefault.isChecked
		updateBackItem()
	}
}
