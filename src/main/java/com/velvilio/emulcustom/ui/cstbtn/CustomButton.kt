/*
 * Base view for a user-placed on-screen button that turns presses into HID report changes sent
 * through a DevBle. Each instance owns a folder under the app files dir keyed by page and button
 * id, and creates its BtnSound from it during construction. Editing runs resizeStart, then
 * resizeRule in a subclass, then resizeEnd, which turns the live scale into layout size; moveRun
 * keeps drags inside the parent. sendActiveRepport, sendInactiveReport and cleanAllReport change
 * the shared HidReport state, then send the affected report types. While devble is null, HidReport
 * still changes but nothing is sent.
 */
package com.velvilio.emulcustom.ui.cstbtn

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.velvilio.emulcustom.DevBle
import com.velvilio.emulcustom.GlobalSetting
import com.velvilio.emulcustom.dev.HidReport
import com.velvilio.emulcustom.hid.ReportType
import com.velvilio.emulcustom.hid.Usage
import com.velvilio.emulcustom.keyinfo.CstButtonInfo
import com.velvilio.emulcustom.keyinfo.CstReportCell
import com.velvilio.emulcustom.keyinfo.divLsH
import com.velvilio.emulcustom.keyinfo.divLsV
import com.velvilio.emulcustom.keyinfo.divPrH
import com.velvilio.emulcustom.keyinfo.divPrV
import com.velvilio.emulcustom.utils.BtnSound
import com.velvilio.emulcustom.utils.MyVibrator
import java.io.File

@SuppressLint("ViewConstructor")
abstract class CustomButton(context: Context, cstBtnInfo: CstButtonInfo, pageid: Int) :
    ConstraintLayout(context) {
    var cstBtnInfo: CstButtonInfo = cstBtnInfo
    val pageid: Int = pageid

    /**
     * For pageid 3 and button id 7 this resolves to filesDir/3/Key-7.
     */
    val dirPath: File = File(context.filesDir, "${pageid}${File.separator}Key-${this.cstBtnInfo.id}")

    var btnSound: BtnSound? = null

    init {
        val soundpath = File(dirPath, "sound")
        // The sound file is the fixed name "sound" inside dirPath, loaded once when the view is
        // built.
        btnSound = BtnSound(context).apply { setfile(soundpath) }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        btnSound?.release()
    }

    abstract fun initUi()
    abstract fun resizeRule(tx: Int, ty: Int)
    var rangeX: Float = 0.0f
    var rangeY: Float = 0.0f
    var lastTx: Float = 0.0f
    var lastTy: Float = 0.0f
    fun resizeStart(vg: ViewGroup) {
        // The parent counts as landscape only when its width is strictly greater than its height,
        // so a square parent uses the portrait divisors.
        this.rangeX =
            vg.width / if (vg.getWidth() > vg.getHeight()) divLsH else divPrH
        this.rangeY =
            vg.height / if (vg.getWidth() > vg.getHeight()) divLsV else divPrV
        // The current translation is saved here so resizeEnd can put it back after the scaling
        // gesture.
        this.lastTx = this.translationX
        this.lastTy = this.translationY
    }

    fun resizeEnd(): ViewGroup.LayoutParams {
        val param = this.layoutParams
        // Scale is baked into the real size, for example width 200 at scaleX 1.5 becomes 300, and
        // scale is then reset to 1 so it is not applied twice.
        param.width = (this.width * this.getScaleX()).toInt()
        param.height = (this.height * this.getScaleY()).toInt()
        this.translationX = this.lastTx
        this.translationY = this.lastTy
        this.scaleX = 1.0f
        this.scaleY = 1.0f
        this.layoutParams = param
        return param
    }

    fun moveRun(vg: ViewGroup, tx: Int, ty: Int) {
        // The move is applied first and each axis is clamped afterwards; with parent width 1000
        // and view width 200, x 900 is pulled back to 800.
        this.x = this.x + tx.toFloat()
        this.y = this.y + ty.toFloat()
        if (this.x < 0.0f) {
            this.x = 0.0f
        }
        if (this.x + this.width > vg.width) {
            this.x = vg.width.toFloat() - this.width
        }
        if (this.y < 0.0f) {
            this.y = 0.0f
        }
        if (this.y + this.height > vg.height) {
            this.y = vg.height.toFloat() - this.height
        }
    }

    fun setBackgroundColor() {
        this.backgroundTintMode = PorterDuff.Mode.MULTIPLY
        // The pressed entry is listed first, so a pressed view gets the gray multiply tint, which
        // darkens it, before the enabled entry can match.
        val colors = intArrayOf(Color.GRAY, Color.WHITE)
        val states = arrayOf(
            intArrayOf(android.R.attr.state_pressed),
            intArrayOf(android.R.attr.state_enabled)
        )
        this.backgroundTintList = ColorStateList(states, colors)
    }

    fun setImagedTintColor(view: ImageView) {
        view.imageTintMode = PorterDuff.Mode.MULTIPLY
        val colors = intArrayOf(Color.GRAY, Color.WHITE)
        val states = arrayOf(
            intArrayOf(android.R.attr.state_pressed),
            intArrayOf(android.R.attr.state_enabled)
        )
        view.imageTintList = ColorStateList(states, colors)
    }


    var devble: DevBle? = null

    fun sendActiveRepport(lst: List<CstReportCell>) {
        // Vibration happens on every call, but sound needs both the global switch and this
        // button's showsound flag.
        MyVibrator.run()
        if (GlobalSetting.soundenable && cstBtnInfo.ui.showsound) {
            btnSound?.play()
        }
        for (i in lst.indices) {
            // A send happens only when removeData reports that something was removed, with
            // sendDelay called before that send.
            if (lst[i].value == 0) {  //删除
                if(HidReport.removeData(lst[i].usage) == true){
                    devble?.sendDelay()
                    devble?.sendReport(lst[i].usage.reportType)
                }
            } else {  //添加
                when (lst[i].usage) {
                    (Usage.MOUSE_GD_X) ->{
                        /**支持鼠标x轴,但不发送，需要与y轴同步发送*/
                        HidReport.setData(lst[i].usage, lst[i].value)
                    }
                    // Y and Z set their value and trigger a send of their report type, so an X
                    // value stored earlier goes out with it.
                    Usage.MOUSE_GD_Y,Usage.MOUSE_GD_Z  -> {
                        HidReport.setData(lst[i].usage, lst[i].value)
                        devble?.sendReport(lst[i].usage.reportType)
                    }
                    else -> {
                        // Other usages are set without a value, as plain on/off entries.
                        HidReport.setData(lst[i].usage)
                        devble?.sendReport(lst[i].usage.reportType)
                    }
                }

            }
        }
    }

    /***
     *
     * 发送撤销时的报告
     * 存在撤销报告，返回true
     * */
    fun sendInactiveReport(lst: List<CstReportCell>): Boolean {
        // A set keeps each report type once, so three removed cells of the same type cause one
        // send.
        val reportType = mutableSetOf<ReportType>()
        for (i in lst.indices) {
           if( HidReport.removeData(lst[i].usage) == true){
               reportType.add(lst[i].usage.reportType)
           }
        }
        if(reportType.isNotEmpty()){
            for (it in reportType)
                devble?.sendReport(it)
            return true
        }
        return false
    }

    /**清除所有按键对应的按键报告单元（单元内的内容）*/
    fun cleanAllReport(){
        // Types are gathered from all four report lists, skipping null ones, and each type is
        // cleared, sent, then followed by a delay.
        val reportType = mutableSetOf<ReportType>()
        cstBtnInfo.report0?.let {
            for (cell in it) {
                reportType.add(cell.usage.reportType)
            }
        }
        cstBtnInfo.report1?.let {
            for (cell in it) {
                reportType.add(cell.usage.reportType)
            }
        }
        cstBtnInfo.report2?.let {
            for (cell in it) {
                reportType.add(cell.usage.reportType)
            }
        }
        cstBtnInfo.report3?.let {
            for (cell in it) {
                reportType.add(cell.usage.reportType)
            }
        }
        for (it in reportType){
            HidReport.clear(it)
            devble?.sendReport(it)
            devble?.sendDelay()
        }
    }

}
