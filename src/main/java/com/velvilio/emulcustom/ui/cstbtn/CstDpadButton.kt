/*
 * Renders a four-way direction pad and turns touches into per-direction press and release reports.
 * Calculation.rectPovToGrid reduces each touch to one of nine cells, and the cell remembered from
 * the previous event decides which of the four arrows change state, so only transitions produce
 * reports. initUi styles the background, label, arrow icons and sound from cstBtnInfo.ui and from
 * image files in dirPath. resizeRule keeps the pad square while it is resized. Lifting or
 * cancelling the touch clears every arrow at once.
 */
package com.velvilio.emulcustom.ui.cstbtn

import android.content.Context
import android.graphics.BitmapFactory
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.velvilio.emulcustom.R
import com.velvilio.emulcustom.keyinfo.CstButtonInfo
import com.velvilio.emulcustom.keyinfo.TextColor

import java.io.File

class CstDpadButton(
    context: Context,
    cstBtnInfo: CstButtonInfo,
    pageid: Int
) : CustomButton(context, cstBtnInfo, pageid) {

    /**
     * Grid cell from the previous touch event. 0 is the neutral centre, which belongs to no
     * direction, so the first touch only produces presses.
     */
    private var lastValue: Int = 0

    private val ivBackground: ImageView
    private val ivLeft: ImageView
    private val ivRight: ImageView
    private val ivUp: ImageView
    private val ivDown: ImageView
    private val tvTitle: TextView

    init {
        // Inflating into this view has to come first, because the lookups below search the
        // inflated children.
        LayoutInflater.from(context).inflate(R.layout.item_keydpad, this)

        ivBackground = findViewById(R.id.ivBackground)
        ivLeft = findViewById(R.id.ivLeft)
        ivRight = findViewById(R.id.ivRight)
        ivUp = findViewById(R.id.ivUp)
        ivDown = findViewById(R.id.ivDown)
        tvTitle = findViewById(R.id.tvTitle)

        // The size is given in pixels after converting 16dp, so it follows screen density but not
        // the system font scale.
        tvTitle.setTextSize(
            TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16f,
                context.resources.displayMetrics
            )
        )
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {

        // A null event has no action, matches no branch and returns false.
        when (event?.action) {
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_MOVE -> {

                isPressed = true

                val value = Calculation.rectPovToGrid(
                    this.width, this.height, event.x, event.y
                )

                // Cells are numbered clockwise from 1 at the top, so each direction owns three
                // cells: its own and the two diagonals beside it. A diagonal cell presses two
                // arrows.
                val leftList = listOf(8, 7, 6)
                val rightList = listOf(2, 3, 4)
                val upList = listOf(8, 1, 2)
                val downList = listOf(4, 5, 6)

                // Releases are sent before presses, so in a switch the old direction's release
                // goes out before the new one's press. Example: moving from 8 (up-left) to 2
                // (up-right) releases left and presses right, and leaves up untouched because both
                // cells are in upList.
                if (lastValue != value) {
                    //十字键左
                    if (leftList.contains(lastValue) && !leftList.contains(value)) {
                        ivLeft.isActivated = false
                        cstBtnInfo.report0?.let { sendInactiveReport(it) }
                    }
                    //十字键右
                    if (rightList.contains(lastValue) && !rightList.contains(value)) {
                        ivRight.isActivated = false
                        cstBtnInfo.report1?.let { sendInactiveReport(it) }
                    }
                    //十字键上
                    if (upList.contains(lastValue) && !upList.contains(value)) {
                        ivUp.isActivated = false
                        cstBtnInfo.report2?.let { sendInactiveReport(it) }
                    }
                    //十字键下
                    if (downList.contains(lastValue) && !downList.contains(value)) {
                        ivDown.isActivated = false
                        cstBtnInfo.report3?.let { sendInactiveReport(it) }
                    }

                    // A direction is pressed only when the new cell is in its list and the old one
                    // was not, so moving within one direction sends nothing again.
                    if (!leftList.contains(lastValue) && leftList.contains(value)) {
                        ivLeft.isActivated = true
                        cstBtnInfo.report0?.let { sendActiveRepport(it) }
                    }
                    if (!rightList.contains(lastValue) && rightList.contains(value)) {
                        ivRight.isActivated = true
                        cstBtnInfo.report1?.let { sendActiveRepport(it) }
                    }
                    if (!upList.contains(lastValue) && upList.contains(value)) {
                        ivUp.isActivated = true
                        cstBtnInfo.report2?.let { sendActiveRepport(it) }
                    }
                    if (!downList.contains(lastValue) && downList.contains(value)) {
                        ivDown.isActivated = true
                        cstBtnInfo.report3?.let { sendActiveRepport(it) }
                    }

                    // The cell is stored only after all reports, so the comparisons above see the
                    // old cell.
                    lastValue = value
                }

                // Consuming the DOWN event keeps the MOVE and UP events coming to this view.
                return true
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                // All arrows are reset and all reports cleared in one step, whichever were active.
                // lastValue goes back to 0 so the next touch starts from neutral.
                isPressed = false
                ivLeft.isActivated = false
                ivRight.isActivated = false
                ivUp.isActivated = false
                ivDown.isActivated = false
                cleanAllReport()
                lastValue = 0
                return true
            }
        }
        return false
    }

    /**
     * There are three background modes: the built-in pad image, 0.png decoded from dirPath, or the
     * generic panel drawable with the image view hidden. The tint is applied to ivBackground
     * afterwards in every mode.
     */
    override fun initUi() {

        val ui = cstBtnInfo.ui

        if (ui.backdefault) {                //default button panel
            ivBackground.setImageResource(R.drawable.background_dpad)
            ivBackground.visibility = View.VISIBLE

            background = null

        } else {
            if (ui.backImage) {         //custom button image
                //清空背景
                background = null

                // If 0.png is missing or does not decode, ivBackground keeps its previous image
                // and visibility. Only an exception while reading hides it.
                try {
                    val file = File(dirPath, "0.png")
                    if (file.exists()) {
                        file.inputStream().use {
                            val bitmap = BitmapFactory.decodeStream(it)
                            if (bitmap != null) {
                                ivBackground.setImageBitmap(bitmap)
                                ivBackground.visibility = View.VISIBLE
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ivBackground.visibility = View.GONE
                }

            } else {    //custom button default
                setBackgroundResource(R.drawable.background_panel)
                ivBackground.visibility = View.GONE
            }
        }

        //设置背景图颜色
        setImagedTintColor(ivBackground)

        //按钮标签
        if (ui.showText && ui.foreText.isNotBlank()) {
            // The label colour contrasts with the theme: light text when ui.isDark, dark text
            // otherwise.
            val textColor = (if (ui.isDark) TextColor.Light else TextColor.Dark).value.toInt()
            tvTitle.setTextColor(textColor)
            tvTitle.text = ui.foreText
            tvTitle.visibility = View.VISIBLE
        } else {
            tvTitle.visibility = View.GONE
        }

        //控制键图标
        if (ui.foredefault) {   //default icon
            //outside icon
            ivLeft.setImageResource(
                cstBtnInfo.report0?.firstOrNull()?.usage?.keyInfo?.res
                    .takeIf { it != null && it != 0 } ?: R.drawable.svg_triangle_left
            )
            // With default icons, each arrow shows the icon of the key in the first entry of its
            // report. It falls back to a triangle when there is no report, no key icon or an icon
            // id of 0. report0 to report3 map to left, right, up and down, as in onTouchEvent.
            ivRight.setImageResource(
                cstBtnInfo.report1?.firstOrNull()?.usage?.keyInfo?.res
                    .takeIf { it != null && it != 0 } ?: R.drawable.svg_triangle_right
            )
            ivUp.setImageResource(
                cstBtnInfo.report2?.firstOrNull()?.usage?.keyInfo?.res
                    .takeIf { it != null && it != 0 } ?: R.drawable.svg_triangle_up
            )
            ivDown.setImageResource(
                cstBtnInfo.report3?.firstOrNull()?.usage?.keyInfo?.res
                    .takeIf { it != null && it != 0 } ?: R.drawable.svg_triangle_down
            )

            ivLeft.visibility = View.VISIBLE
            ivRight.visibility = View.VISIBLE
            ivUp.visibility = View.VISIBLE
            ivDown.visibility = View.VISIBLE

        } else {
            //custom button img1
            if (ui.foreImage1) {
                // Each custom arrow image comes from a numbered file: 1.png to 4.png for left,
                // right, up and down. An unset flag restores the triangle instead. A missing or
                // undecodable file leaves the arrow as it was.
                try {
                    val file = File(dirPath, "1.png")
                    if (file.exists()) {
                        file.inputStream().use {
                            val bitmap = BitmapFactory.decodeStream(it)
                            if (null != bitmap) {
                                ivLeft.setImageBitmap(bitmap)
                                ivLeft.visibility = View.VISIBLE
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ivLeft.visibility = View.GONE
                }
            } else {
                ivLeft.setImageResource(R.drawable.svg_triangle_left)
                ivLeft.visibility = View.VISIBLE
            }
            //custom button img2
            if (ui.foreImage2) {
                try {
                    val file = File(dirPath, "2.png")
                    if (file.exists()) {
                        file.inputStream().use {
                            val bitmap = BitmapFactory.decodeStream(it)
                            if (null != bitmap) {
                                ivRight.setImageBitmap(bitmap)
                                ivRight.visibility = View.VISIBLE
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ivRight.visibility = View.GONE
                }
            } else {
                ivRight.setImageResource(R.drawable.svg_triangle_right)
                ivRight.visibility = View.VISIBLE
            }
            //custom button img3
            if (ui.foreImage3) {
                try {
                    val file = File(dirPath, "3.png")
                    if (file.exists()) {
                        file.inputStream().use {
                            val bitmap = BitmapFactory.decodeStream(it)
                            if (null != bitmap) {
                                ivUp.setImageBitmap(bitmap)
                                ivUp.visibility = View.VISIBLE
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ivUp.visibility = View.GONE
                }
            } else {
                ivUp.setImageResource(R.drawable.svg_triangle_up)
                ivUp.visibility = View.VISIBLE
            }
            //custom button img4
            if (ui.foreImage4) {
                try {
                    val file = File(dirPath, "4.png")
                    if (file.exists()) {
                        file.inputStream().use {
                            val bitmap = BitmapFactory.decodeStream(it)
                            if (null != bitmap) {
                                ivDown.setImageBitmap(bitmap)
                                ivDown.visibility = View.VISIBLE
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ivDown.visibility = View.GONE
                }
            } else {
                ivDown.setImageResource(R.drawable.svg_triangle_down)
                ivDown.visibility = View.VISIBLE
            }
        }

        //播放键音
        if (ui.showsound) {
            //设置音效
            val file = File(dirPath, "sound")
            // The sound file is passed even if it does not exist, and null turns the key sound
            // off. If btnSound is null, nothing happens.
            btnSound?.setfile(file)

        } else {
            btnSound?.setfile(null)
        }
    }

    /**
     * tx and ty are offsets added to the unscaled size, and the result is applied as a scale
     * rather than as a new layout size.
     */
    override fun resizeRule(tx: Int, ty: Int) {
        //新建按钮大小规则
        var w = (this.width + tx)
        var h = (this.height + ty)
        // Each side is at least four times rangeX or rangeY.
        if (w < rangeX * 4) w = (rangeX * 4).toInt()
        if (h < rangeY * 4) h = (rangeY * 4).toInt()
        // Squaring keeps the smaller side, so w 240 and h 210 both become 210.
        if (w > h) w = h else if (w < h) h = w

        //按钮缩放
        scaleX = w.toFloat() / this.width
        scaleY = h.toFloat() / this.height
        // With the default centre pivot, scaling grows the view evenly on both sides, so it is
        // shifted by half the growth to keep its top-left corner where lastTx and lastTy put it.
        // Example: width 200 and w 210 give scaleX 1.05 and translationX lastTx + 5.
        translationX = lastTx + this.width * (scaleX - 1) / 2
        translationY = lastTy + this.height * (scaleY - 1) / 2
    }
}
