/*
 * Draws a rotary knob whose marker image orbits the centre. Each PI/8 of drag around the centre
 * sends one active-then-inactive pair: from report1 when the angle change is positive, and from
 * report0 when it is negative. Between events the touch code keeps touchOnCenter, lastAngle and
 * knobAngle, and it stores the time of the last processed event as a view tag so that moves closer
 * than 10 ms are skipped. initUi sets the title, background and marker image, then places the
 * marker with setStick. resizeRule keeps the view square and hides the marker until setStick runs
 * again.
 */
package com.velvilio.emulcustom.ui.cstbtn

import android.content.Context
import android.graphics.BitmapFactory
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.TextView

import com.velvilio.emulcustom.R
import com.velvilio.emulcustom.keyinfo.CstButtonInfo
import com.velvilio.emulcustom.keyinfo.TextColor

import java.io.File
import java.io.FileInputStream

import kotlin.math.PI
import kotlin.math.absoluteValue
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.round
import kotlin.math.sin

class CstKnobButton(context: Context, cstBtnInfo: CstButtonInfo, pageid: Int) :
    CustomButton(context, cstBtnInfo, pageid) {

    /**
     * While true, lastAngle only follows the finger and no steps are counted.
     */
    private var touchOnCenter: Boolean = false
    /**
     * Angle in radians, taken from rectStickToPolar, from which the next step is measured; it
     * carries any leftover smaller than one step.
     */
    private var lastAngle: Double = 0.0
    /**
     * Marker angle in degrees with y pointing down, so -90 puts the marker straight above the
     * centre.
     */
    private var knobAngle: Int = -90
    private lateinit var ivBackground: ImageView
    private lateinit var ivKnob: ImageView
    private lateinit var tvTitle: TextView

    init {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        val rootView = LayoutInflater.from(context).inflate(R.layout.item_keyknob, this)
        ivBackground = rootView.findViewById(R.id.ivBackground)
        ivKnob = rootView.findViewById(R.id.ivKnob)
        tvTitle = rootView.findViewById(R.id.tvTitle)
        ivKnob.scaleX = 0.2f
        ivKnob.scaleY = 0.2f
        tvTitle.setTextSize(
            TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16f,
                context.resources.displayMetrics
            )
        )
    }

    /**
     * Before layout, width and height are 0, so the size comes from cstBtnInfo.local multiplied by
     * the screen's pixel size. The marker is rotated to knobAngle and moved 0.38 of the shorter
     * side along that angle. For example, a 200 px square at knobAngle 0 gives translationX 76 and
     * translationY 0.
     */
    private fun setStick() {
        val w = if (width == 0)
            cstBtnInfo.local.width * context.resources.displayMetrics.widthPixels else width.toFloat()
        val h = if (height == 0)
            cstBtnInfo.local.height * context.resources.displayMetrics.heightPixels else height.toFloat()
        ivKnob.pivotX = w / 2
        ivKnob.pivotY = h / 2
        ivKnob.rotation = knobAngle.toFloat()
        val m = min(w, h)
        ivKnob.translationX = m * 0.38f * cos(knobAngle * PI / 180).toFloat()
        ivKnob.translationY = m * 0.38f * sin(knobAngle * PI / 180).toFloat()
        ivKnob.visibility = VISIBLE
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        val radius = this.width / 2
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                this.isPressed = true
                setTag(R.id.tag_view_touchdown_time, event.eventTime)
                val r = hypot((event.x - radius), (event.y - radius))
                val pp = Calculation.rectStickToPolar(width, event.x, event.y)
                touchOnCenter = r < radius * 0.2
                lastAngle = pp.a
                ivKnob.isActivated = true
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                val time = getTag(R.id.tag_view_touchdown_time) as Long
                val r = hypot((event.x - radius), (event.y - radius))
                if (event.eventTime - time > 10) {
                    val pp = Calculation.rectStickToPolar(width, event.x, event.y)
                    if (touchOnCenter) {
                        // Leaving the centre takes 30 % of the radius, while entering it takes 20
                        // %, so a finger near the border does not flip between the two states.
                        touchOnCenter = r < radius * 0.3
                        lastAngle = pp.a
                    } else {
                        touchOnCenter = r < radius * 0.2
                        var d = pp.a - lastAngle
                        // Wrapping d into -PI..PI makes a crossing of the angle seam count as a
                        // small turn, not as nearly a full one.
                        if (d > PI) d -= 2 * PI else if (d < -PI) d += 2 * PI
                        // rotation advances in steps of PI / 8
                        var k = round(d / (PI / 8)).toInt()
                        if (k.absoluteValue > 0) {
                            // Only whole steps are used up. For example, d = 0.5 rad gives k = 1,
                            // and lastAngle becomes pp.a - 0.107, so the remaining 0.107 rad
                            // counts toward the next step.
                            lastAngle = pp.a + (k * (PI / 8) - d)
                            knobAngle += round(k * (PI / 8) * 180 / PI).toInt()
                            // mod keeps the result in 0..359 even when the sum is negative.
                            knobAngle = knobAngle.mod(360)
                            setStick()
                            val reportlist = if (k > 0) {
                                cstBtnInfo.report1
                            } else {
                                k = -k;cstBtnInfo.report0
                            }
                            if (reportlist.isNullOrEmpty().not()) {
                                // Each step sends a full press and release, so a turn of three
                                // steps sends three pairs.
                                while (k > 0) {
                                    reportlist?.let { sendActiveRepport(it) }
                                    reportlist?.let { sendInactiveReport(it) }
                                    k -= 1
                                }
                            }
                        }
                    }
                    // The time is refreshed only after a processed move, so the 10 ms gap is
                    // measured from the last handled event.
                    setTag(R.id.tag_view_touchdown_time, event.eventTime)
                }
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                this.isPressed = false
                ivKnob.isActivated = false
                // knobAngle is not reset, so the marker stays where it was turned.
                cleanAllReport()
                return true
            }
        }
        return false
    }

    override fun initUi() {
        val ui = cstBtnInfo.ui
        if (ui.showText && ui.foreText.isNullOrBlank().not()) {
            val colorInt = (if (ui.isDark) TextColor.Light else TextColor.Dark).value.toInt()
            tvTitle.setTextColor(colorInt)
            tvTitle.text = ui.foreText
            tvTitle.visibility = VISIBLE
        } else {
            tvTitle.visibility = GONE
        }
        // The default and image backgrounds draw into ivBackground and clear the view's own
        // background. The panel case instead uses the view background and hides ivBackground.
        if (ui.backdefault) {
            ivBackground.setImageResource(R.drawable.background_knob)
            ivBackground.visibility = VISIBLE
            background = null
        } else if (ui.backImage) {
            background = null
            try {
                val file = File(dirPath, "0.png")
                if (file.exists()) {
                    FileInputStream(file).use {
                        val bitmap = BitmapFactory.decodeStream(it)
                        if (bitmap != null) {
                            ivBackground.setImageBitmap(bitmap)
                            ivBackground.visibility = VISIBLE
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                ivBackground.visibility = GONE
            }
        } else {
            setBackgroundResource(R.drawable.background_panel)
            ivBackground.visibility = GONE
        }
        setImagedTintColor(ivBackground)
        if (ui.foredefault) {
            ivKnob.setImageResource(R.drawable.svg_triangle_right)
        } else if (ui.foreImage1) {
            try {
                val file = File(dirPath, "1.png")
                if (file.exists()) {
                    FileInputStream(file).use {
                        val bitmap = BitmapFactory.decodeStream(it)
                        bitmap?.let { btp ->
                            ivKnob.setImageBitmap(btp)
                            ivKnob.visibility = VISIBLE
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                ivKnob.setImageResource(R.drawable.svg_circle)
            }
        } else {
            ivKnob.setImageResource(R.drawable.svg_circle)
        }
        // setStick also sets the marker VISIBLE again after resizeRule has hidden it.
        setStick()
        if (ui.showsound) {
            val file = File(dirPath, "sound")
            this.btnSound?.setfile(file)
        } else {
            this.btnSound?.setfile(null)
        }
    }

    /**
     * The minimum size is 4·rangeX by 4·rangeY, and the longer side is then cut to the shorter
     * one; for example, 150 by 180 becomes 150 by 150. Scale and translation are then derived so
     * the top-left corner stays at lastTx/lastTy.
     */
    override fun resizeRule(tx: Int, ty: Int) {
        var width = this.width + tx;var height = this.height + ty
        if (width < rangeX * 4) {
            width = (rangeX * 4).toInt()
        }
        if (height < rangeY * 4) {
            height = (rangeY * 4).toInt()
        }
        when {
            width > height -> {
                width = height
            }

            width < height -> {
                height = width
            }
        }
        scaleX = width.toFloat() / this.width
        scaleY = height.toFloat() / this.height
        translationX = lastTx + (scaleX - 1) * this.width / 2
        translationY = lastTy + (scaleY - 1) * this.height / 2
        ivKnob.visibility = GONE
    }

}
