/*
 * Shows a mouse pad: three mouse buttons, a touch pad that turns drags into relative pointer
 * reports and quick taps into left clicks, a scroll strip with step buttons and inertial
 * scrolling, and rows of KeyButtons loaded from LayoutInfo for PadType.MOUSE. Each input writes
 * into the shared HidReport state with setData, removeData or clear, then asks devble to send the
 * report for that ReportType. While ReportRecord is active and not in macro mode, the first input
 * sent ends recording and broadcasts "emulcustom.notify_reocrd_finish". onCreateView must run
 * before reInitBtnView or setKeyUi, and the receiver registered in onStart rebuilds or restyles
 * the buttons.
 */
package com.velvilio.emulcustom.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import androidx.fragment.app.Fragment
import com.velvilio.emulcustom.Constants
import com.velvilio.emulcustom.DevBle
import com.velvilio.emulcustom.GlobalSetting
import com.velvilio.emulcustom.MainActivity
import com.velvilio.emulcustom.R
import com.velvilio.emulcustom.dev.HidReport
import com.velvilio.emulcustom.hid.ReportType
import com.velvilio.emulcustom.hid.Usage
import com.velvilio.emulcustom.keyinfo.LayoutInfo
import com.velvilio.emulcustom.keyinfo.PadType
import com.velvilio.emulcustom.utils.MyVibrator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MousePadFragment : Fragment() {
    /**
     * Every send goes through a safe call, so while this is null input only changes HidReport
     * state and nothing is sent; the KeyButtons take their devble from MainActivity, not from
     * here.
     */
    var devble: DevBle? = null

    private lateinit var layout: View
    /**
     * Holds every KeyButton built by initConsumerView and initControlButton so setKeyUi can
     * restyle them; it is cleared before each rebuild so old buttons do not pile up.
     */
    private val keyBtnList: ArrayList<KeyButton> = ArrayList()

    /**
     * Shared by the three mouse buttons, each of which carries its Usage in its tag. Returning
     * true on ACTION_DOWN consumes the gesture so the matching UP or CANCEL still reaches this
     * listener.
     */
    private val mouseBtnOnTouchListener = View.OnTouchListener { view, motion ->
        val usage = view.tag as Usage

        when(motion.action){
            MotionEvent.ACTION_DOWN -> {
                view.isPressed = true
                MyVibrator.run()
                HidReport.setData(usage)
                devble?.sendReport(usage.reportType)

                // Only the first recorded input ends a non-macro recording; the press itself has
                // already been sent above.
                if(ReportRecord.isActive && !ReportRecord.isMacro){
                    ReportRecord.isActive = false
                    activity?.sendBroadcast(Intent("emulcustom.notify_reocrd_finish"))
                }
                true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                view.isPressed = false
                // A release is sent only when removeData returns true, so releasing a usage that
                // is not held sends nothing.
                if(HidReport.removeData(usage) == true){
                    devble?.sendReport(usage.reportType)
                }
                true
            }
            else -> false
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        layout = inflater.inflate(R.layout.card_mouse_pad, container, false)

        // The fragment instance can outlive its view, so buttons from an earlier onCreateView are
        // dropped before new ones are built.
        keyBtnList.clear()
        // initMouseView looks up the three buttons through the layout field, so layout has to be
        // assigned first.
        initMouseView(layout.findViewById<ViewGroup>(R.id.layoutMousePad))
        initWheelView(layout.findViewById<ViewGroup>(R.id.ivMouseWheel))
        initConsumerView(layout.findViewById<ViewGroup>(R.id.layoutConsumer))
        initControlButton(layout.findViewById<ViewGroup>(R.id.layoutCtrlKey))

        // Runs after both rows are built so every button in keyBtnList gets its look.
        setKeyUi()
        return layout
    }

    private fun initConsumerView(layoutRow: ViewGroup){
        // Returns without building anything when load returns null. Row 0 of the loaded layout
        // fills this horizontal row; initControlButton uses row 1.
        val infoList = LayoutInfo.load(PadType.MOUSE) ?: return

        val infoRow = infoList[0]
        for (info in infoRow){
            val keyInfo = info.usage.keyInfo
            // An entry with Usage.Undefined or without keyInfo becomes a Space, so the slot keeps
            // its weight but has no button.
            val vBtn = if (info.usage != Usage.Undefined && keyInfo != null) {
                val btn = KeyButton(requireActivity(), layoutRow, keyInfo)

                btn.devble = (activity as MainActivity).devble
                btn.initView()
                keyBtnList.add(btn)

                btn.view
            } else {
                Space(activity)
            }

            layoutRow.addView(vBtn)
            // Width 0 with weight info.width splits the row by weight: entries with weights 1 and
            // 2 get one third and two thirds of the width.
            vBtn.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, info.width.toFloat())
        }
    }

    private fun initControlButton(layoutRow: ViewGroup) {
        val infoList = LayoutInfo.load(PadType.MOUSE) ?: return

        val infoRow = infoList[1]
        for (info in infoRow){
            val keyInfo = info.usage.keyInfo
            val vBtn = if (info.usage != Usage.Undefined && keyInfo != null) {
                val btn = KeyButton(requireActivity(), layoutRow, keyInfo)

                btn.devble = (activity as MainActivity).devble
                btn.initView()
                keyBtnList.add(btn)

                btn.view
            } else {
                Space(activity)
            }

            layoutRow.addView(vBtn)
            // Same as the consumer row but the weight splits height, so the control keys stack
            // vertically.
            vBtn.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, info.width.toFloat())
        }
    }

    fun initMouseView(layoutPad: ViewGroup){
        val vBt1 = layout.findViewById<ImageView>(R.id.ivMouseLeft)
        vBt1.setBackgroundResource(R.drawable.background_corner)
        vBt1.tag = Usage.MOUSE_Bt1
        vBt1.setOnTouchListener(mouseBtnOnTouchListener)

        val vBt2 = layout.findViewById<ImageView>(R.id.ivMouseRight)
        vBt2.setBackgroundResource(R.drawable.background_corner)
        vBt2.tag = Usage.MOUSE_Bt2
        vBt2.setOnTouchListener(mouseBtnOnTouchListener)

        val vBt3 = layout.findViewById<ImageView>(R.id.ivMouseCenter)
        vBt3.setBackgroundResource(R.drawable.background_corner)
        vBt3.tag = Usage.MOUSE_Bt3
        vBt3.setOnTouchListener(mouseBtnOnTouchListener)

        val usage = Usage.MOUSE_Composite_Pointer
        val vPointer = layoutPad.findViewById<ImageView>(R.id.ivPointer)

        // These locals are captured by the touch listener below and keep the gesture state between
        // events.
        var touchTime = 0L
        var moveStartX = 0f
        var moveStartY = 0f
        var hasMoved = false        // 是否已移動過？
        var LClickPress = false     // 是否已按下左鍵？
        var LClickCancel: CoroutineScope? = null   // 短按左鍵後，等待300ms再釋放左鍵的協程

        // Sub-usages 0 and 1 are the X and Y parts of the composite pointer usage; !! throws if
        // either one is missing.
        val gdX = usage.getSubUsage(0)!!
        val gdY = usage.getSubUsage(1)!!

        layoutPad.setOnTouchListener { view, motion ->
            when(motion.action){
                MotionEvent.ACTION_DOWN -> {
                    // Resetting touchTime makes the first MOVE only record a start point, and
                    // hasMoved = false lets a short touch count as a tap.
                    touchTime = 0
                    hasMoved = false
                    // The down time is kept in a view tag and read on UP to tell a tap from a long
                    // press.
                    view.setTag(R.id.tag_view_touchdown_time, motion.eventTime)

                    setPointerLocation(vPointer,motion,view)

                    // 前一次短按的左鍵尚未釋放：取消釋放，保持左鍵按下
                    LClickPress = if (LClickCancel != null) {
                        // Cancelling the pending 300 ms release keeps Bt1 held, so a tap followed
                        // quickly by a new touch turns into a press-and-drag.
                        LClickCancel!!.cancel()
                        LClickCancel = null
                        true
                    } else {
                        false
                    }

                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (touchTime == 0L) {
                        moveStartX = motion.x
                        moveStartY = motion.y
                        touchTime = motion.eventTime
                    } else if (motion.eventTime - touchTime > 10) {
                        synchronized(view) {
                            // Deltas are truncated to Int. When both are 0 the start point stays
                            // put, so sub-pixel moves add up until they reach a whole pixel.
                            val gdValueX = (motion.x - moveStartX).toInt()
                            val gdValueY = (motion.y - moveStartY).toInt()

                            if (gdValueX != 0 || gdValueY != 0) {
                                moveStartX = motion.x
                                moveStartY = motion.y

                                // 第一次的位移只更新起點，不送出
                                if (hasMoved) {
                                    touchTime = motion.eventTime

                                    // Deltas are scaled by sensMouse / 30: a 15-pixel step with
                                    // sensMouse 60 gives 30, and sensMouse 30 passes deltas
                                    // unchanged.
                                    HidReport.setData(gdX, gdValueX * GlobalSetting.sensMouse / 30)
                                    HidReport.setData(gdY, gdValueY * GlobalSetting.sensMouse / 30)
                                    devble?.sendReport(usage.reportType)

                                    if (ReportRecord.isActive && !ReportRecord.isMacro) {
                                        // After a recorded move the mouse report is cleared, so
                                        // the recording ends with the movement and nothing stays
                                        // pending.
                                        HidReport.clear(ReportType.Mouse)
                                        ReportRecord.isActive = false
                                        activity?.sendBroadcast(Intent("emulcustom.notify_reocrd_finish"))
                                    }
                                }
                                hasMoved = true
                            }
                        }
                    }
                    // The pointer image follows the finger on every move, even when no report is
                    // sent.
                    setPointerLocation(vPointer,motion,view)
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // The cast relies on the Long stored by ACTION_DOWN on this same view.
                    val lastTime = view.getTag(R.id.tag_view_touchdown_time) as Long
                    // 在短時間內產生釋放觸屏的事件，就視為一次滑鼠左鍵點擊
                    if (hasMoved || motion.eventTime - lastTime >= Constants.TOUCH_CLICK_INTERVAL) {   // 有移動過？是否超過點擊的時間段？
                        // 清掉已存在的左鍵點擊
                        if (LClickPress) {
                            // A drag or long press that began while Bt1 was still held from a tap
                            // releases it now.
                            if(HidReport.removeData(Usage.MOUSE_Bt1) == true){
                                devble?.sendReport(ReportType.Mouse)
                            }
                            LClickPress = false
                        }

                        // setPointerLocation moves the image by changing x, which is stored as
                        // translation, so animating translation back to 0 returns it to its layout
                        // position.
                        setPointerCenter(vPointer)
                    } else {
                        // 先釋放仍按住的左鍵
                        if (LClickPress) {
                            // A Bt1 still held from the previous tap is released and sent first,
                            // with sendDelay after it, so the host sees a release before the new
                            // press.
                            if(HidReport.removeData(Usage.MOUSE_Bt1) == true){
                                devble?.sendReport(ReportType.Mouse)
                                devble?.sendDelay()
                            }
                        }

                        HidReport.setData(Usage.MOUSE_Bt1)
                        devble?.sendReport(ReportType.Mouse)
                        // While recording, the click is recorded as a press followed at once by a
                        // cleared report, with no held phase.
                        if (ReportRecord.isActive && !ReportRecord.isMacro) {
                            HidReport.clear(ReportType.Mouse)
                            devble?.sendReport(ReportType.Mouse)
                            ReportRecord.isActive = false
                            activity?.sendBroadcast(Intent("emulcustom.notify_reocrd_finish"))
                        } else {
                            MyVibrator.run()
                            // 短按左鍵：開始300ms倒數計時
                            val scope = CoroutineScope(Dispatchers.Main)
                            LClickCancel = scope
                            scope.launch {
                                try {
                                    // LClickCancel is switched to the coroutine's own scope, so
                                    // cancelling it cancels this coroutine directly.
                                    LClickCancel = this
                                    // If the coroutine is cancelled, delay throws, the catch below
                                    // swallows it, and Bt1 is not released.
                                    delay(300)

                                    // 時限到：釋放按住的左鍵
                                    if(HidReport.removeData(Usage.MOUSE_Bt1) == true){
                                        devble?.sendReport(ReportType.Mouse)
                                    }
                                } catch (_: Throwable) {
                                    // 被取消時不釋放左鍵
                                }
                                // Cleared whether the timer ran out or was cancelled, so a later
                                // ACTION_DOWN finds no pending release.
                                LClickCancel = null
                            }
                        }
                    }

                    true
                }
                else -> {
                    false
                }
            }
        }
    }

    /**
     * Keeps the pointer image inside the pad: each coordinate is at least 16 and at most size −
     * half the pointer size − 16. With width 400 and pointer width 40, x stays between 16 and 364.
     */
    private fun setPointerLocation(vPointer: ImageView, motion: MotionEvent, view: View){
        vPointer.x = when {
            motion.x < 16 -> 16f
            motion.x > view.width - vPointer.width / 2 - 16 -> (view.width - vPointer.width / 2 - 16).toFloat()
            else -> motion.x
        }

        vPointer.y = when {
            motion.y < 16 -> 16f
            motion.y > view.height - vPointer.height / 2 - 16 -> (view.height - vPointer.height / 2 - 16).toFloat()
            else -> motion.y
        }
    }

    private fun setPointerCenter(vPointer: ImageView) {
        // Returns the pointer to its layout position over 150 ms.
        vPointer.animate().translationX(0f).translationY(0f).setDuration(150L).start()
    }

    fun initWheelView(layoutWheel: ViewGroup){
        val usage = Usage.MOUSE_GD_Z
        val ivBtnUp = layoutWheel.findViewById<ImageView>(R.id.ivBtnUp)
        val ivBtnDown = layoutWheel.findViewById<ImageView>(R.id.ivBtnDown)
        val ivCirCleCenter = layoutWheel.findViewById<ImageView>(R.id.ivCenter)

        // The drag state below is captured by the listener lambdas and persists between events.
        var lastY = 0f
        var lastTime = 0L
        var lastCnt = 0
        var minInterval = 0L
        var wheelInertia: CoroutineScope? = null
        val timeInterval = 100L

        // The clicked view's tag holds the wheel count. One click sends three reports of that
        // count, each followed by sendDelay; a zero tag sends nothing.
        val onClickListener = View.OnClickListener {
            val wheelCnt = it?.tag as Int

            if(wheelCnt != 0) {
                for (i in 0 until 3) {
                    HidReport.setData(usage, wheelCnt)
                    devble?.sendReport(usage.reportType)
                    devble?.sendDelay()
                    if (ReportRecord.isActive && !ReportRecord.isMacro) {
                        HidReport.clear(ReportType.Mouse)
                        ReportRecord.isActive = false
                        activity?.sendBroadcast(Intent("emulcustom.notify_reocrd_finish"))
                    }
                }
            }
        }

        // Down sends −12 and Up sends +12 on each of the three reports.
        ivBtnDown.tag = -12
        ivBtnDown.setOnClickListener(onClickListener)

        ivBtnUp.tag = 12
        ivBtnUp.setOnClickListener(onClickListener)

        layoutWheel.setOnTouchListener {view, motion ->
            when(motion.action){
                MotionEvent.ACTION_DOWN -> {
                    lastY = motion.y
                    lastTime = motion.eventTime
                    lastCnt = 0     //for inertial wheel
                    minInterval = 0

                    wheelInertia?.cancel()
                    wheelInertia = null
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Moves within 10 ms of the last sent step are skipped, so small motions add
                    // up in lastY until a whole step is reached.
                    if(motion.eventTime - lastTime > 10){
                        // The count is how many WheelStep distances the finger travelled,
                        // truncated toward zero and clamped to ±MaxValue_Wheel.
                        var cnt = ((motion.y - lastY)/Constants.WheelStep).toInt()
                        if(cnt != 0){
                            if(cnt > Constants.MaxValue_Wheel){
                                cnt = Constants.MaxValue_Wheel
                            } else if(cnt < -Constants.MaxValue_Wheel){
                                cnt = -Constants.MaxValue_Wheel
                            }

                            MyVibrator.run()

                            // The sign is flipped, so dragging down sends a negative count.
                            sendWheel(usage, -cnt)
                            lastY = motion.y
                            // The time between the last two sent steps serves as the release speed
                            // for inertia.
                            minInterval = motion.eventTime - lastTime
                            lastTime = motion.eventTime

                            // The knob follows the finger, kept half its height plus 40 pixels
                            // from either end. Half the strip height is subtracted, so a touch at
                            // the middle gives translation 0.
                            ivCirCleCenter.translationY = when{
                                motion.y < ivCirCleCenter.height / 2 + 40 -> (ivCirCleCenter.height / 2 + 40).toFloat()
                                motion.y > view.height - ivCirCleCenter.height / 2 - 40 -> (view.height - ivCirCleCenter.height / 2 - 40).toFloat()
                                else -> motion.y
                            } - view.height/2
                        }
                        // This also runs when cnt is 0, so a move that produced no step leaves no
                        // inertia if the finger lifts next.
                        lastCnt = cnt
                    }
                    true
                }
                MotionEvent.ACTION_UP,MotionEvent.ACTION_CANCEL -> {
                    ivCirCleCenter.animate().translationY(0f).setDuration(150L).start()

                    if(lastCnt != 0 && minInterval.toInt() != 0) {
                        // The last step is scaled to a 100 ms tick and reduced by two thirds: a
                        // step of 6 sent 50 ms after the previous one gives 6*100/50 = 12, then
                        // 12*2/3 = 8.
                        lastCnt = (lastCnt * timeInterval / minInterval).toInt() * 2 / 3
                        if (lastCnt > Constants.MaxValue_Wheel) {
                            lastCnt = Constants.MaxValue_Wheel
                        } else if (lastCnt < -Constants.MaxValue_Wheel) {
                            lastCnt = -Constants.MaxValue_Wheel
                        }

                        if (lastCnt != 0) {
                            // 放開後依最後的速度繼續慣性滾動
                            wheelInertia = CoroutineScope(Dispatchers.Main)
                            wheelInertia?.launch {
                                // Each tick multiplies the count by 2/3 in integer math, waits 100
                                // ms and sends it, so 8 sends −5, −3, −2, −1 and stops. Cancelling
                                // from ACTION_DOWN makes delay throw; the catch logs it and the
                                // isActive check ends the loop.
                                while (isActive && lastCnt != 0) {
                                    try {
                                        while (lastCnt != 0) {
                                            lastCnt = lastCnt * 2 / 3
                                            if (lastCnt != 0) {
                                                delay(timeInterval)
                                                sendWheel(usage, -lastCnt)
                                            }
                                        }
                                    } catch (_: Throwable) {
                                        Log.w("Coroutine", "Inertia-Wheel was discontinued!")
                                    }
                                }
                            }
                        }
                    }

                    // lastTime = 0 makes the first move of the next gesture pass the 10 ms check.
                    lastTime = 0
                    if(view.isPressed){
                        view.isPressed = false
                        true
                    } else false
                }
                else -> {
                    // Other actions are consumed so the gesture stays with this strip.
                    true
                }
            }
        }
    }

    /**
     * Same send-and-end-recording steps as the strip's move handler, but always sent as the Mouse
     * report type.
     */
    private fun sendWheel(usage: Usage, cnt: Int){
        HidReport.setData(usage, cnt)
        devble?.sendReport(ReportType.Mouse)
        if(ReportRecord.isActive && !ReportRecord.isMacro){
            HidReport.clear(ReportType.Mouse)
            ReportRecord.isActive = false
            activity?.sendBroadcast(Intent("emulcustom.notify_reocrd_finish"))
        }
    }

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when(intent.action){
                "emulcustom.keyboard_pc_type" -> {
                    // A keyboard type change rebuilds both key rows. A UI type change only
                    // restyles the existing buttons.
                    reInitBtnView()
                    setKeyUi()
                }
                "emulcustom.change_keybtn_uitype" -> {
                    setKeyUi()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()

        val filter = IntentFilter("emulcustom.keyboard_pc_type")
        filter.addAction("emulcustom.change_keybtn_uitype")

        // From Android 13 dynamic receivers must declare an export flag, and this one is
        // registered as exported. Each registration is paired with the unregister in onStop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity?.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            activity?.registerReceiver(broadcastReceiver, filter)
        }
    }

    override fun onStop() {
        super.onStop()

        activity?.unregisterReceiver(broadcastReceiver)
    }

    /**
     * Needs layout from onCreateView. removeAllViews is called before each init call so rebuilt
     * buttons do not stack on the old ones.
     */
    fun reInitBtnView(){
        keyBtnList.clear()

        val layoutMain = layout.findViewById<ViewGroup>(R.id.layoutConsumer)
        layoutMain.removeAllViews()
        initConsumerView(layoutMain)

        val layoutCtrl = layout.findViewById<ViewGroup>(R.id.layoutCtrlKey)
        layoutCtrl.removeAllViews()
        initControlButton(layoutCtrl)

        setKeyUi()
    }

    /**
     * Applies the current look to every button in keyBtnList by calling initUi on each.
     */
    fun setKeyUi(){
        for (btn in keyBtnList){
            btn.initUi()
        }
    }
}
