/*
 * Turns a drag along the long axis of the button into discrete 20 dp steps, and each step crossed
 * sends one press-release pair of the report cells for that direction. onTouchEvent measures the
 * drag from the touch-down point and keeps the step count already reported in sliderOffset, so
 * each throttled move sends only the difference. initUi builds the look from cstBtnInfo.ui: the
 * background, the title, two arrow images at the ends of a LinearLayout, and the sound file, all
 * read from dirPath. resizeRule previews a resize by scaling the view while keeping minimum
 * proportions.
 */
package com.velvilio.emulcustom.ui.cstbtn

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_CANCEL
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.velvilio.emulcustom.R
import com.velvilio.emulcustom.keyinfo.CstButtonInfo
import com.velvilio.emulcustom.keyinfo.CstReportCell
import com.velvilio.emulcustom.keyinfo.TextColor
import com.velvilio.emulcustom.keyinfo.divLsH
import com.velvilio.emulcustom.keyinfo.divLsV
import com.velvilio.emulcustom.keyinfo.divPrH
import com.velvilio.emulcustom.keyinfo.divPrV
import java.io.File
import java.io.FileInputStream
import kotlin.math.roundToInt

class CstSliderButton(context: Context, cstBtnInfo: CstButtonInfo, pageid: Int)
    : CustomButton(context, cstBtnInfo, pageid) {

    /**
     * Root of the inflated slider layout; initUi switches its orientation and the weights of its
     * three children to follow the button's shape.
     */
    private val layoutSlider: LinearLayout
    private val tvTitle: TextView
    /**
     * ivFirst is the left arrow in landscape and the top arrow in portrait; ivSecond is the right
     * or bottom one. The touch handler activates one of them to show the direction of the last
     * step.
     */
    private val ivFirst: ImageView
    private val ivSecond: ImageView

    /**
     * Drag distance in dp that makes up one step; it is the divisor when steps are counted in
     * onTouchEvent.
     */
    private val stepDp: Int

    //按下时的起始位置
    private var sliderStart: Float = 0f
    //未按下为0, 按下为move/step
    private var sliderOffset = 0

    init {
        // Inflates into this view itself, so the findViewById calls below resolve children of the
        // inflated layout.
        LayoutInflater.from(context).inflate(R.layout.item_keyslider1, this)
        layoutSlider = findViewById(R.id.layoutSlider)
        tvTitle = findViewById(R.id.tvTitle)
        ivFirst = findViewById(R.id.ivFirst)
        ivSecond = findViewById(R.id.ivSecond)
        // The 16 dp size is turned into pixels first and then applied in pixel units.
        tvTitle.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, context.resources.displayMetrics)
        )
        stepDp = 20
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // The axis is chosen from the current shape on every event: a wide button slides
        // horizontally, a square or tall one vertically.
        val isLandscape = this.height < this.width
        var repcells: List<CstReportCell>? = null
        when (event?.action) {
            ACTION_DOWN -> {
                isPressed = true
                sliderStart = if (isLandscape) event.x else event.y
                sliderOffset = 0
                // This timestamp seeds the ACTION_MOVE throttle, so a move must come after a down
                // on this view; each processed move then overwrites it.
                setTag(R.id.tag_view_touchdown_time, event.eventTime)
            }
            ACTION_MOVE -> {
                //限制处理频率
                val oldTime: Long = getTag(R.id.tag_view_touchdown_time) as Long
                // Moves are handled only after more than 10 ms have passed since the last handled
                // one. Moves that are skipped lose nothing, because steps are always computed from
                // the absolute sliderStart.
                if (event.eventTime - oldTime > 10) {
                    setTag(R.id.tag_view_touchdown_time, event.eventTime)
                    val move = if (isLandscape) event.x else event.y
                    val dp = pxToDp(move - sliderStart)
                    // Example: with density 2.0 and a 90 px drag, that is 45 dp, then 45 / 20 =
                    // 2.25, which rounds to 2 steps. Rounding means a step is crossed halfway
                    // through each 20 dp, and a drag back past the start gives negative steps.
                    val steps = (dp / stepDp).roundToInt()
                    // Positive steps are rightward or downward. Landscape right sends report1, and
                    // portrait down sends report0, matching the arrow images chosen in initUi.
                    if (steps > sliderOffset) {
                        val stepDelta = steps - sliderOffset
                        repcells = if (isLandscape) {
                            cstBtnInfo.report1
                        } else {
                            cstBtnInfo.report0
                        }
                        ivFirst.isActivated = false
                        ivSecond.isActivated = true
                        // One active and one inactive report per step crossed. If the list is null
                        // or empty nothing is sent, but the highlight and sliderOffset are still
                        // updated.
                        for (i in 0 until stepDelta) {
                            if (repcells != null && repcells.isNotEmpty()) {
                                sendActiveRepport(repcells)
                                sendInactiveReport(repcells)
                            }
                        }
                    } else if (steps < sliderOffset) {
                        // Example: offset 2, then the drag returns to 30 px at density 2.0, giving
                        // 15 dp, 0.75, which rounds to 1 step. stepDelta is 1, so one pulse is
                        // sent in the opposite direction.
                        val stepDelta = sliderOffset - steps
                        repcells = if (isLandscape) {
                            cstBtnInfo.report0
                        } else {
                            cstBtnInfo.report1
                        }
                        ivFirst.isActivated = true
                        ivSecond.isActivated = false
                        for (i in 0 until stepDelta) {
                            if (repcells != null && repcells.isNotEmpty()) {
                                sendActiveRepport(repcells)
                                sendInactiveReport(repcells)
                            }
                        }
                    }
                    // Recording the reported position keeps later moves from sending the same
                    // steps again.
                    sliderOffset = steps
                }
            }
            // Release clears both highlights; sliderOffset is left as is and is reset on the next
            // ACTION_DOWN.
            ACTION_CANCEL, ACTION_UP -> {
                isPressed = false
                ivFirst.isActivated = false
                ivSecond.isActivated = false
                cleanAllReport()
            }
            else -> return false
        }
        return true
    }

    private fun pxToDp(px: Float): Float {
        // Example: at density 3, 60 px becomes 20 dp, which is exactly one step.
        return px / resources.displayMetrics.density
    }

    override fun initUi() {
        val ui = cstBtnInfo.ui

        //Background
        if (ui.backdefault) {
            setBackgroundResource(R.drawable.background_round_normal)
        } else if (ui.backImage){
            try {
                val backFile = File(dirPath, "0.png")
                if (backFile.exists()) {
                    // The stream is closed by use. A failure to open or decode lands in the catch,
                    // which removes the background.
                    val bitmap: Bitmap? = FileInputStream(backFile).use {
                        BitmapFactory.decodeStream(it)
                    }
                    background = BitmapDrawable(context.resources, bitmap)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                background = null
            }
        } else {
            setBackgroundResource(R.drawable.background_panel)
        }
        // Runs after any of the three background choices.
        setBackgroundColor()

        //Text
        if (ui.showText && ui.foreText.isNotBlank()) {
            // A dark UI gets light text and a light UI gets dark text; the stored value is
            // converted with toInt for setTextColor.
            val textColor = (if(ui.isDark) TextColor.Light else TextColor.Dark).value
            tvTitle.setTextColor(textColor.toInt())
            tvTitle.text = ui.foreText
        } else {
            tvTitle.text = null
        }

        //layout
        val isLandscape: Boolean
        // Before layout the view has no size, so the ratio comes from cstBtnInfo.local, with width
        // and height multiplied by the landscape or portrait div factors. Inside run,
        // this.isLandscape is local's own flag, not the val being assigned.
        val rawRatio = if (this.height == 0 || this.width == 0) {
            cstBtnInfo.local.run {
                val wi = if (this.isLandscape) divLsH else divPrH
                val he = if (this.isLandscape) divLsV else divPrV
                val w = wi * width
                val h = he * height
                isLandscape = w > h
                if (w > h) w / h else h / w
            }
        } else {
            isLandscape = this.width > this.height
            if (isLandscape) this.width / this.height.toFloat()
            else this.height / this.width.toFloat()
        }
        // Weights are 1, ratio minus 2, and 1, so the floor of 2.5 keeps a weight of at least 0.5
        // for the title. For example, 400 by 100 gives a ratio of 4 and weights of 1:2:1.
        val ratio = if (rawRatio < 2.5f) 2.5f else rawRatio
        if (isLandscape) {
            layoutSlider.orientation = LinearLayout.HORIZONTAL
            ivFirst.layoutParams = LinearLayout.LayoutParams(0, MATCH_PARENT, 1f)
            tvTitle.layoutParams = LinearLayout.LayoutParams(0, MATCH_PARENT, ratio - 2f)
            ivSecond.layoutParams = LinearLayout.LayoutParams(0, MATCH_PARENT, 1f)
        } else {
            layoutSlider.orientation = LinearLayout.VERTICAL
            ivFirst.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
            tvTitle.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0, ratio - 2f)
            ivSecond.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
        }

        // Default icons come from the first key of each report list. A missing or zero resource
        // falls back to a triangle, and in portrait report1 goes on top, as the upward arrow.
        if (cstBtnInfo.ui.foredefault) {
            //Foreground
            val leftRes = cstBtnInfo.report0?.firstOrNull()?.usage?.keyInfo?.res
            val rightRes = cstBtnInfo.report1?.firstOrNull()?.usage?.keyInfo?.res
            if (isLandscape) {
                ivFirst.setImageResource(if(leftRes == null || leftRes == 0) R.drawable.svg_triangle_left else leftRes)
                ivSecond.setImageResource(if(rightRes == null || rightRes == 0) R.drawable.svg_triangle_right else rightRes)
            } else {
                ivFirst.setImageResource(if(rightRes == null || rightRes == 0) R.drawable.svg_triangle_up else rightRes)
                ivSecond.setImageResource(if(leftRes == null || leftRes == 0) R.drawable.svg_triangle_down else leftRes)
            }
            ivFirst.visibility = View.VISIBLE
            ivSecond.visibility = View.VISIBLE
        } else {
            // Both images are hidden first, so a missing or undecodable custom file leaves that
            // end empty.
            ivFirst.visibility = View.GONE
            ivSecond.visibility = View.GONE

            if (cstBtnInfo.ui.foreImage1) {
                //IamgeLeft
                try {
                    // 1.png belongs to the report0 end: ivFirst (left) in landscape and ivSecond
                    // (bottom) in portrait.
                    val leftFile = File(dirPath, "1.png")
                    if (leftFile.exists()) {
                        FileInputStream(leftFile).use { input ->
                            val bitmapLeft: Bitmap? = BitmapFactory.decodeStream(input)
                            if (bitmapLeft != null) {
                                if (isLandscape) {
                                    ivFirst.setImageBitmap(bitmapLeft)
                                    ivFirst.visibility = View.VISIBLE
                                } else {
                                    ivSecond.setImageBitmap(bitmapLeft)
                                    ivSecond.visibility = View.VISIBLE
                                }
                            }
                        }
                    }
                } catch (e: java.lang.Exception){
                    e.printStackTrace()
                }
            } else {
                if (isLandscape) {
                    ivFirst.setImageResource(R.drawable.svg_triangle_left)
                    ivFirst.visibility = View.VISIBLE
                } else {
                    ivSecond.setImageResource(R.drawable.svg_triangle_down)
                    ivSecond.visibility = View.VISIBLE
                }
            }

            if (cstBtnInfo.ui.foreImage2) {
                //IamgeRight
                try {
                    // 2.png belongs to the report1 end: ivSecond (right) in landscape and ivFirst
                    // (top) in portrait.
                    val rightFile = File(dirPath, "2.png")
                    if (rightFile.exists()) {
                        FileInputStream(rightFile).use { input ->
                            val bitmapRight: Bitmap? = BitmapFactory.decodeStream(input)
                            if (bitmapRight != null) {
                                if (isLandscape) {
                                    ivSecond.setImageBitmap(bitmapRight)
                                    ivSecond.visibility = View.VISIBLE
                                } else {
                                    ivFirst.setImageBitmap(bitmapRight)
                                    ivFirst.visibility = View.VISIBLE
                                }
                            }
                        }
                    }
                } catch (e: java.lang.Exception){
                    e.printStackTrace()
                }
            } else {
                if (isLandscape) {
                    ivSecond.setImageResource(R.drawable.svg_triangle_right)
                    ivSecond.visibility = View.VISIBLE
                } else {
                    ivFirst.setImageResource(R.drawable.svg_triangle_up)
                    ivFirst.visibility = View.VISIBLE
                }
            }
        }

        //Sound
        if (ui.showsound) {
            val btnSoundFile = File(dirPath, "sound")
            // Passing null when sound is off clears any file set on an earlier initUi call.
            btnSound?.setfile(btnSoundFile)
        } else {
            btnSound?.setfile(null)
        }
    }

    override fun resizeRule(tx: Int, ty: Int) {
        // tx and ty are deltas added to the current size; a square result falls into neither clamp
        // below.
        var width = this.width + tx
        var height = this.height + ty
        if (width > height) {
            // A wide button is kept at least 4 rangeX wide and 2 rangeY high; a tall one uses the
            // mirrored minimums.
            if (width < 4 * rangeX) width = (4 * rangeX).toInt()
            if (height < 2 * rangeY) height = (2 * rangeY).toInt()
        }
        if (height > width) {
            if (width < 2 * rangeX) width = (2 * rangeX).toInt()
            if (height < 4 * rangeY) height = (4 * rangeY).toInt()
        }
        // The resize is applied as a scale of the unchanged layout size, not by changing the
        // layout size.
        scaleX = width / this@CstSliderButton.width.toFloat()
        scaleY = height  / this@CstSliderButton.height.toFloat()
        // Scaling grows around the default centre pivot, so half the extra width is added to keep
        // the left edge at lastTx. For example, width 200 plus tx 100 gives scaleX 1.5 and a shift
        // of lastTx + 50.
        translationX = lastTx + this@CstSliderButton.width.toFloat() * (scaleX - 1f) / 2f
        translationY = lastTy + this@CstSliderButton.height.toFloat() * (scaleY - 1f) / 2f
    }
}
