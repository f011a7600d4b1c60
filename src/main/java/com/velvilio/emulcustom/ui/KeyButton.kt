/*
 * Builds one on-screen key of a virtual keyboard and turns taps on it into HID reports sent
 * through a DevBle link. The constructor inflates the layout and copies lock and modifier state
 * from KeyStatus. initView then chooses the label or icon and attaches either a click listener for
 * one-shot keys or a touch listener for separate press and release, and initUi applies the theme
 * colours. Outside code keeps the label current through the on* callbacks, which redraw through
 * getCurrentText. Presses change the shared HidReport, KeyStatus and ReportRecord state and tell
 * other components by broadcast Intents.
 */
package com.velvilio.emulcustom.ui

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.velvilio.emulcustom.DevBle
import com.velvilio.emulcustom.R
import com.velvilio.emulcustom.dev.HidReport
import com.velvilio.emulcustom.hid.ReportType
import com.velvilio.emulcustom.hid.Usage
import com.velvilio.emulcustom.hid.UsagePage
import com.velvilio.emulcustom.hid.ctrlKeysUsage
import com.velvilio.emulcustom.keyinfo.KeyInfo
import com.velvilio.emulcustom.keyinfo.KeyOneShot
import com.velvilio.emulcustom.keyinfo.KeyStatus
import com.velvilio.emulcustom.keyinfo.PcType
import com.velvilio.emulcustom.utils.MyVibrator

class KeyButton(val activity:Activity, vg:ViewGroup, val info: KeyInfo){
    val view:View
    private var tvNormal:TextView? = null
    private var ivIco:ImageView? = null

    /**
     * Local copies of the lock LEDs. They change only through onCapslock and onNumlock, so those
     * methods can skip a redraw when the state is unchanged.
     */
    private var isCaps = false
    private var isNumLock = false
    var isHold = false
    /**
     * Read only by initUi, so it must be set before initUi is called.
     */
    var stretchEnable = false

    /**
     * Assigned from outside after construction. While it is null, presses still change HidReport
     * but no report is sent.
     */
    var devble:DevBle? = null
    private val density = activity.resources.displayMetrics.density
    /**
     * Stored in pixels because every setTextSize call uses COMPLEX_UNIT_PX. At density 2.0 these
     * are 20 px and 32 px.
     */
    private val smallTextSize = 10 * density
    private val normalTextSize = 16 * density

    init {
        // LED keys get their own layout. Its icon later shows led_stick, and onLedOn drives the
        // icon's activated state.
        if (info.keytype.ledEnable){
            view = LayoutInflater.from(activity).inflate(R.layout.item_ledbutton, vg, false)
        }else{
            view = LayoutInflater.from(activity).inflate(R.layout.item_keybutton, vg, false)
        }

        if (info.keytype.capsKey){
            isCaps = KeyStatus.capslockLed()
        }

        if (info.keytype.numKey){
            isNumLock = KeyStatus.numlockLed()
        }

        // Lock keys show their current LED as the activated state. Modifier keys restore any
        // latched hold from KeyStatus, so a newly built key matches the shared modifier state.
        when(info.usage) {
            Usage.KB_CapsLock ->{ view.isActivated = KeyStatus.capslockLed()}
            Usage.KB_ScrollLock ->{ view.isActivated = KeyStatus.scrlockLed()}
            Usage.KP_NumLock_and_Clear ->{ view.isActivated = KeyStatus.numlockLed()}
            Usage.KB_LeftControl ->{isHold = KeyStatus.ctrlLeftHold; view.isActivated = isHold; view.isPressed = isHold}
            Usage.KB_RightControl ->{isHold = KeyStatus.ctrlRightHold; view.isActivated = isHold; view.isPressed = isHold}
            Usage.KB_LeftShift ->{isHold = KeyStatus.shiftLeftHold; view.isActivated = isHold; view.isPressed = isHold}
            Usage.KB_RightShift ->{isHold = KeyStatus.shiftRightHold; view.isActivated = isHold; view.isPressed = isHold}
            Usage.KB_LeftAlt ->{isHold = KeyStatus.altLeftHold; view.isActivated = isHold; view.isPressed = isHold}
            Usage.KB_RightAlt ->{isHold = KeyStatus.altRightHold; view.isActivated = isHold; view.isPressed = isHold}
            Usage.KB_LeftGUI ->{isHold = KeyStatus.guiLeftHold; view.isActivated = isHold; view.isPressed = isHold}
            Usage.KB_RightGUI ->{isHold = KeyStatus.guiRightHold; view.isActivated = isHold; view.isPressed = isHold}
            else -> {}
        }

        // The inflated root can itself be the TextView or ImageView. In that case only one
        // reference is set and the other stays null, which is why every later use goes through ?.
        if (view is TextView){
            tvNormal = view
        }else if (view is ImageView){
            ivIco = view
        }else{
            ivIco = view.findViewById(R.id.ivIco)
            tvNormal = view.findViewById(R.id.tvNormal)
        }
    }

    /**
     * Nothing in the constructor attaches a listener, so the key ignores input until this has been
     * called. The first matching branch below decides the look: a key that is shift-enabled and
     * also has an icon resource shows text.
     */
    fun initView(){
        // KeyOneShot keys act as one-shot clicks. All other types report press and release
        // separately through the touch listener.
        if (info.keytype.type == KeyOneShot){
            view.setOnClickListener(oneShotOnClickListener)
            if (info.res != 0){
                ivIco?.apply {
                    visibility = View.VISIBLE
                    setImageResource(info.res)
                }
            }
            tvNormal?.apply {
                visibility = View.GONE
            }
        }else{
            view.setOnTouchListener(keyOntouchListener)
            // Caps keys are left out of this branch and fall through to the LED, icon or text
            // cases below.
            if (info.keytype.shiftEnable && !info.keytype.capsKey){
                tvNormal?.apply {
                    this.visibility = View.VISIBLE
                    text = getCurrentText()
                    if (this.text.length > 1) {
                        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize)
                    } else {
                        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize)
                    }
                }
                ivIco?.apply {
                    this.visibility = View.GONE
                }
            }else if(info.keytype.ledEnable){
                tvNormal?.apply {
                    this.visibility = View.VISIBLE
                    text = getCurrentText()
                    if (this.text.length > 1) {
                        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize)
                    } else {
                        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize)
                    }
                }
                ivIco?.apply {
                    this.visibility = View.VISIBLE
                    setImageResource(R.drawable.led_stick)
                }
            }else if (info.res != 0){
                ivIco?.apply {
                    visibility = View.VISIBLE
                    setImageResource(info.res)
                }
                tvNormal?.apply {
                    visibility = View.GONE
                }
            }else if (info.primary != null){
                ivIco?.apply {
                    this.visibility = View.GONE
                }
                tvNormal?.apply {
                    this.visibility = View.VISIBLE
                    text = getCurrentText()
                    if (this.text.length > 1) {
                        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize)
                    } else {
                        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize)
                    }
                }
            }else{
                tvNormal?.apply {
                    this.visibility = View.GONE
                }
                ivIco?.apply {
                    this.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Reads the current theme from KeyStatus, so calling it again after a theme change restyles
     * the key.
     */
    fun initUi(){
        val keyUiType = KeyStatus.keyUiType
        val textColor = keyUiType.normalTextColor
        tvNormal?.setTextColor(textColor)
        // LED icons get no colour filter, so the led_stick drawable keeps its own colours.
        if (!info.keytype.ledEnable){
            ivIco?.setColorFilter(textColor)
        }
        if (keyUiType.resNormal == R.drawable.background_corner && stretchEnable){
            view.setBackgroundResource(R.drawable.background_corner)
        }else{
            view.setBackgroundResource(keyUiType.resNormal)
        }

        if (keyUiType.listTInt == null){
            view.backgroundTintList = null
        }else{
            // pick a random tint colour from the theme's list
            val index = (Math.random()*keyUiType.listTInt.size).toInt()
            // This check fails only for an empty list, where the index is 0. Such a key keeps
            // whatever tint it already had.
            if (index < keyUiType.listTInt.size){
                view.backgroundTintMode = PorterDuff.Mode.MULTIPLY
                // Forces the alpha byte to fully opaque, so 0x00336699 becomes 0xFF336699 and an
                // RGB-only list entry still tints.
                val colorInt = keyUiType.listTInt[index] or (0xFF shl 24 )
                val colorR = intArrayOf(colorInt)
                val stateR = arrayOf(intArrayOf(android.R.attr.state_enabled))
                view.backgroundTintList = ColorStateList(stateR, colorR)
            }
        }
    }

    /**
     * Picks the label for the current modifier and lock state. AltGr first swaps both the base and
     * the shifted text, and then the shift, caps or num rule chooses between them.
     */
    private fun getCurrentText(): String {
        var text = info.primary
        var secondText = info.secondary
        var textAltGr = info.altgr
        val secondTextAltGr = info.shiftaltgr
        val isAltGrOn = KeyStatus.isAltGrOn
        val isShiftOn = KeyStatus.isShiftOn

        if (info.keytype.altGrEnable && isAltGrOn){
            text = textAltGr
            secondText = secondTextAltGr
        }

        // Keys without shift support return primary here, before the AltGr swap can take effect.
        if (!info.keytype.shiftEnable){
            return info.primary
        }

        var bcapsnumshift = isShiftOn
        if (info.keytype.capsKey){
            // On Windows, caps and shift cancel each other: caps on plus shift shows the base
            // text. On any other PcType either one alone, or both together, shows the shifted
            // text.
            bcapsnumshift = if (KeyStatus.pcType == PcType.Windows){
                isCaps != isShiftOn
            }else{
                isCaps || isShiftOn
            }
        }else if(info.keytype.numKey){
            // On Windows, a num key shows its second text only with NumLock on and shift off. On
            // other types it follows shift alone.
            if (KeyStatus.pcType == PcType.Windows){
                bcapsnumshift = isNumLock && !isShiftOn
            }
        }

        return if (bcapsnumshift){
            secondText
        }else{
            text
        }
    }

    /**
     * Changes the text and its size only when the label actually changes. Labels longer than one
     * character use the small size.
     */
    private fun updateText(){
        tvNormal?.apply {
            val ctext = getCurrentText()
            if (ctext != this.text){
                this.text = ctext
                if (this.text.length > 1){
                    this.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize)
                }else{
                    this.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize)
                }
            }
       }
    }

    fun onShiftChange(){
        if (info.keytype.shiftEnable){
            updateText()
        }
    }

    /**
     * Only num keys react, and only to a real change, which keeps repeated LED reports from
     * redrawing the key.
     */
    fun onNumlock(numlock: Boolean){
        if (info.keytype.numKey){
            if (isNumLock != numlock){
                isNumLock = numlock
                updateText()
            }
        }
    }

    fun onCapslock(capslock: Boolean){
        if (info.keytype.capsKey){
            if (isCaps != capslock){
                isCaps = capslock
                updateText()
            }
        }
    }

    /**
     * For non-LED keys this does nothing.
     */
    fun onLedOn(ledon: Boolean){
        if (info.keytype.ledEnable){
            ivIco?.isActivated = ledon
        }
    }

    /**
     * Changes the stored hold state and its look. onHoldPress below changes only the look and
     * leaves isHold as it was.
     */
    fun onHoldSet(holdon: Boolean){
        if (info.keytype.holdKey){
            isHold = holdon
            ivIco?.isActivated = isHold
        }
    }

    fun onHoldPress(holdon: Boolean){
        if (info.keytype.holdKey){
            ivIco?.isActivated = holdon
        }
    }

    /**
     * Sends a press report on ACTION_DOWN and a release report on ACTION_UP or ACTION_CANCEL. Keys
     * whose report type is Undefined do nothing.
     */
    private val keyOntouchListener = object : View.OnTouchListener {
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            if (info.usage.reportType != ReportType.Undefined){
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // A key with an undefined usage page takes the touch but changes no state
                        // and sends nothing.
                        if (info.usage.usage_page == UsagePage.Undefined) return true

                        view.isPressed = true
                        MyVibrator.run()
                        // Lock keys toggle the shared LED state before the report is sent. Each
                        // lock key broadcasts its own bit value so listeners can tell which LED
                        // changed.
                        if (info.keytype.ledEnable){
                            if (info.usage == Usage.KP_NumLock_and_Clear){
                                KeyStatus.numlockToggle()
                                Intent("emulcustom.get.ledstatus").run {
                                    putExtra("emulcustom.extra.para.value", 0b00000001)
                                    activity.sendBroadcast(this)
                                }
                            }
                            if (info.usage == Usage.KB_CapsLock){
                                KeyStatus.capslockToggle()
                                Intent("emulcustom.get.ledstatus").run {
                                    putExtra("emulcustom.extra.para.value", 0b00000010)
                                    activity.sendBroadcast(this)
                                }
                            }
                            if (info.usage == Usage.KB_ScrollLock){
                                KeyStatus.scrlockToggle()
                                Intent("emulcustom.get.ledstatus").run {
                                    putExtra("emulcustom.extra.para.value", 0b00000100)
                                    activity.sendBroadcast(this)
                                }
                            }
                        }

                            // Modifier keys record that they are pressed in KeyStatus and
                            // broadcast the change so other keys can relabel. The same message
                            // with false is sent on release.
                            if (info.usage in ctrlKeysUsage){
                                KeyStatus.setPressed(info.usage, true)
                                Intent("emulcustom.key_action_pressshift").run {
                                    putExtra("emulcustom.extra.para.status", true)
                                    putExtra("emulcustom.extra.para.value", info.usage.name)
                                    activity.sendBroadcast(this)
                                }
                            }

                        // The usage is added to the shared HidReport first, so the report sent
                        // next includes it.
                        HidReport.setData(info.usage)
                        devble?.sendReport(info.usage.reportType)
                        // While recording a single key rather than a macro, a non-modifier key
                        // ends the recording. A modifier ends it only when isSingleKey is set,
                        // which lets a modifier be recorded together with the next key.
                        if (ReportRecord.isActive && !ReportRecord.isMacro){
                            if (!ctrlKeysUsage.contains(info.usage) || ReportRecord.isSingleKey){
                                ReportRecord.isActive = false
                                Intent("emulcustom.notify_reocrd_finish").run {
                                    activity.sendBroadcast(this)
                                }
                            }
                        }
                    }

                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        if (info.usage.usage_page == UsagePage.Undefined) return true
                        view.isPressed = false
                        if (info.usage in ctrlKeysUsage){
                            KeyStatus.setPressed(info.usage, false)
                            Intent("emulcustom.key_action_pressshift").run {
                                putExtra("emulcustom.extra.para.status", false)
                                putExtra("emulcustom.extra.para.value", info.usage.name)
                                activity.sendBroadcast(this)
                            }
                        }
                        // A release report is sent only when removeData returns true; any other
                        // result sends nothing.
                        if (HidReport.removeData(info.usage) == true){
                            devble?.sendReport(info.usage.reportType)
                        }
                    }
                }
            }
            // Always consumes the event, including for ignored keys, so the view gets no click
            // from these touches.
            return true
        }
    }

    /**
     * Sends a full tap in one go: a press report, then sendDelay, then the release report. Any
     * active non-macro recording ends here whether or not the key is a modifier.
     */
    private val oneShotOnClickListener = View.OnClickListener {
        if (info.usage.usage_page == UsagePage.Undefined) return@OnClickListener

        MyVibrator.run()
        HidReport.setData(info.usage)
        devble?.sendReport(info.usage.reportType)
        devble?.sendDelay()
            if (HidReport.removeData(info.usage) == true){
                devble?.sendReport(info.usage.reportType)
            }
        if (ReportRecord.isActive && !ReportRecord.isMacro){
            ReportRecord.isActive = false
            Intent("emulcustom.notify_reocrd_finish").run {
                activity.sendBroadcast(this)
            }
        }
    }
}
