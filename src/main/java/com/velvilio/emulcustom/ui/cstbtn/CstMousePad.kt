/*
 * A touch pad view that turns finger drags into relative mouse movement reports and short taps
 * into left-button clicks. onTouchEvent does the work. ACTION_DOWN records the touch start and
 * puts the pointer image under the finger. ACTION_MOVE sends scaled deltas through HidReport and
 * devble. ACTION_UP and ACTION_CANCEL either recentre the pointer or press the button. A tap's
 * press is released by a coroutine after 300 ms, and a new touch inside that window keeps the
 * button held until its own release, which allows dragging with the button down.
 */
package com.velvilio.emulcustom.ui.cstbtn

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.ImageView
import com.velvilio.emulcustom.Constants
import com.velvilio.emulcustom.GlobalSetting
import com.velvilio.emulcustom.R
import com.velvilio.emulcustom.dev.HidReport
import com.velvilio.emulcustom.hid.ReportType
import com.velvilio.emulcustom.hid.Usage
import com.velvilio.emulcustom.keyinfo.CstButtonInfo
import com.velvilio.emulcustom.utils.MyVibrator
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CstMousePad(context: Context, cstBtnInfo: CstButtonInfo, pageid: Int) : CustomButton(context, cstBtnInfo, pageid) {
    private val ivPointer: ImageView
    /**
     * Event time of the last movement report, or 0 before the first move of a touch; it both marks
     * that first move and throttles reports to gaps above 10 ms.
     */
    private var mouseTime = 0L
    /**
     * Finger position the next delta is measured from; it is only updated when a whole-pixel delta
     * is found.
     */
    private var mouseOffsetX = 0f
    private var mouseOffsetY = 0f
    /**
     * Set by the first nonzero delta of a touch, which is not sent, so that a slight wobble
     * produces no motion; once set, the touch no longer counts as a tap on release.
     */
    private var mouseHasMoved = false
    /**
     * True when this touch started while a tap's press was still pending, so the button stays down
     * through the touch.
     */
    private var mouseDoubleClickHold = false
    /**
     * Non-null while a tap's button release is still pending.
     */
    private var dcCoroutine: CoroutineScope? = null
    private val usageX: Usage
    private val usageY: Usage

    init {
        LayoutInflater.from(context).inflate(R.layout.item_mousepad, this)
        ivPointer = findViewById(R.id.ivPointer)
        usageX = Usage.MOUSE_GD_X
        usageY = Usage.MOUSE_GD_Y
    }

    // Keeps the pointer image inside the pad, 16 px away from the edges
    private fun setPointerLocation(layout: CstMousePad, event: MotionEvent) {
        val edgeMargin = 16f
        // Example: pad width 200 and pointer width 40 give a right bound of 200 - 20 - 16 = 164,
        // so x 190 becomes 164 and x 5 becomes 16.
        val newX = if (event.x < edgeMargin) {
            edgeMargin
        } else if (event.x > layout.width - ivPointer.width / 2 - edgeMargin) {
            layout.width - ivPointer.width / 2 - edgeMargin
        } else {
            event.x
        }
        val newY = if (event.y < edgeMargin) {
            edgeMargin
        } else if (event.y > layout.height - ivPointer.height / 2 - edgeMargin) {
            layout.height - ivPointer.height / 2 - edgeMargin
        } else {
            event.y
        }
        ivPointer.x = newX
        ivPointer.y = newY
    }

    private fun setPointerCenter(layout: CstMousePad) {
        // Translation 0 returns the image to its layout position, undoing the x/y set by
        // setPointerLocation.
        layout.ivPointer.animate()
            .translationX(0f).translationY(0f)
            .setDuration(150)
            .start()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                mouseTime = 0
                mouseHasMoved = false
                setTag(R.id.tag_view_touchdown_time, event.eventTime)
                setPointerLocation(this, event)
                // A touch while the tap release is still pending turns into a held button
                if (dcCoroutine != null) {
                    dcCoroutine?.cancel()
                    dcCoroutine = null
                    mouseDoubleClickHold = true
                } else {
                    mouseDoubleClickHold = false
                }
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (mouseTime == 0L) {
                    mouseOffsetX = event.x
                    mouseOffsetY = event.y
                    mouseTime = event.eventTime
                } else if (event.eventTime - mouseTime > 10) {
                    // toInt drops fractions, and offsets stay put while both deltas are 0, so slow
                    // sub-pixel motion adds up until it reaches a whole pixel.
                    val x = (event.x - mouseOffsetX).toInt()
                    val y = (event.y - mouseOffsetY).toInt()
                    if (x != 0 || y != 0) {
                        mouseOffsetX = event.x
                        mouseOffsetY = event.y
                        if (mouseHasMoved) {
                            mouseTime = event.eventTime
                            // With sensMouse 15, a 12 px delta gives 12 * 15 / 30 = 6.
                            val sendx = x * GlobalSetting.sensMouse / 30
                            val sendy = y * GlobalSetting.sensMouse / 30
                            HidReport.setData(usageX, sendx)
                            HidReport.setData(usageY, sendy)
                            devble?.sendReport(ReportType.Mouse)
                        }
                        mouseHasMoved = true
                    }
                }
                setPointerLocation(this, event)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Relies on ACTION_DOWN having stored the touch start time in this tag.
                val touchbgn = getTag(R.id.tag_view_touchdown_time) as Long
                // A moved or long touch is not a click; any held button is released and the
                // pointer glides back.
                if (mouseHasMoved || event.eventTime - touchbgn >= Constants.TOUCH_CLICK_INTERVAL) {
                    if (mouseDoubleClickHold) {
                        if (HidReport.removeData(Usage.MOUSE_Bt1) == true)
                            devble?.sendReport(ReportType.Mouse)
                        mouseDoubleClickHold = false
                    }
                    setPointerCenter(this)
                } else {
                    // A tap during a hold releases the button, waits through sendDelay, then
                    // presses again, so the host sees two separate clicks.
                    if (mouseDoubleClickHold) {
                        if (HidReport.removeData(Usage.MOUSE_Bt1) == true) {
                            devble?.sendReport(ReportType.Mouse)
                            devble?.sendDelay()
                        }
                    }
                    HidReport.setData(Usage.MOUSE_Bt1)
                    devble?.sendReport(ReportType.Mouse)
                    if(GlobalSetting.soundenable && cstBtnInfo.ui.showsound)
                        btnSound?.play()
                    MyVibrator.run()
                    // Release the tap click after 300 ms unless a new touch cancels it
                    dcCoroutine = CoroutineScope(Dispatchers.Main)
                    dcCoroutine!!.launch {
                        try {
                            // Stores the coroutine's own scope, so the next ACTION_DOWN cancels
                            // this job; delay then throws, and the catch leaves the button
                            // pressed.
                            dcCoroutine = this
                            delay(300)
                        }catch (e: Throwable){
                            dcCoroutine = null
                            return@launch
                        }
                        try {
                            // A report is sent only when removeData returns true.
                            if (HidReport.removeData(Usage.MOUSE_Bt1) == true) {
                                devble?.sendReport(ReportType.Mouse)
                            }
                        }catch (_: Throwable){}
                        dcCoroutine = null
                    }
                }
                return true
            }
        }
        return false
    }

    override fun initUi() {
        if (cstBtnInfo.ui.backdefault) {
            setBackgroundResource(R.drawable.background_corner_normal)
        } else {
            if(cstBtnInfo.ui.backImage) {
                // The custom background is read from 0.png in dirPath; if the file is missing or
                // decodes to null, the background is left as it was.
                val file = File(dirPath, "0.png")
                if (file.exists()) {
                    try {
                        FileInputStream(file).use { stream ->
                            val bitmap = BitmapFactory.decodeStream(stream)
                            if(bitmap != null) {
                                setBackground(BitmapDrawable(context.resources, bitmap))
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        setBackground(null)
                    }
                }
            }else {
                setBackgroundResource(R.drawable.background_panel)
            }
        }

        if(cstBtnInfo.ui.showsound){
            // The button sound file is read from dirPath, or cleared when sound is off for this
            // button.
            btnSound?.setfile(File(dirPath, "sound"))
        }else{
            btnSound?.setfile(null)
        }
    }

    override fun resizeRule(tx: Int, ty: Int) {
        var w = this.width + tx
        var h = this.height + ty
        // The pad cannot shrink below four times rangeX by four times rangeY.
        if (w < rangeX * 4) w = (rangeX * 4).toInt()
        if (h < rangeY * 4) h = (rangeY * 4).toInt()
        // Scale is relative to the current size. Example: width 100 and tx 50 give scaleX 1.5.
        scaleX = w.toFloat() / this.width
        scaleY = h.toFloat() / this.height
        // Scaling pivots on the centre, so half the growth is added to the translation to keep the
        // left and top edges fixed. Example: (150 - 100) / 2 = 25.
        translationX = lastTx + (this.width * scaleX - this.width) / 2
        translationY = lastTy + (this.height * scaleY - this.height) / 2
    }
}
