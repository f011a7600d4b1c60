/*
 * Draws a pressable key from the item_keybutton layout, which holds an icon and a title, and turns
 * touches into reports: a press sends report0 through sendActiveRepport, and a release either
 * sends the matching inactive report or calls cleanAllReport. initUi sets the background, then
 * either text or an icon, then the sound file, using cstBtnInfo.ui and the files in dirPath.
 * resizeRule turns a drag delta into scale and translation and does not change the layout size.
 */
package com.velvilio.emulcustom.ui.cstbtn

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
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

class CstKeyButton(context: Context, cstBtnInfo: CstButtonInfo, pageid: Int) :
    CustomButton(context, cstBtnInfo, pageid) {


    private lateinit var ivIco: ImageView
    private lateinit var tvTitle: TextView

    init {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        val rootView = LayoutInflater.from(context).inflate(R.layout.item_keybutton, this)
        ivIco = rootView.findViewById(R.id.ivIco)
        tvTitle = rootView.findViewById(R.id.tvNormal)
        // The 16 dp size is converted to pixels and set in px units, so the title does not follow
        // the user's font scale.
        tvTitle.setTextSize(
            TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16f,
                context.resources.displayMetrics
            )
        )
    }


    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                this.isPressed = true
                cstBtnInfo.report0?.let { sendActiveRepport(it) }
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                this.isPressed = false
                // Only the "Simple" type releases just report0; every other type clears all
                // reports when the finger lifts or the gesture is cancelled.
                if (cstBtnInfo.type == "Simple") {
                    cstBtnInfo.report0?.let { sendInactiveReport(it) }
                } else {
                    cleanAllReport()
                }

                return true
            }
        }
        return false
    }

    override fun initUi() {
        val ui = cstBtnInfo.ui
        if (ui.backdefault) {
            setBackgroundResource(R.drawable.background_corner_normal)
        } else if (ui.backImage) {
            try {
                val file = File(dirPath, "0.png")
                if (file.exists()) {
                    FileInputStream(file).use {
                        val bitmap = BitmapFactory.decodeStream(it)
                        // A file that decodes to null leaves the previous background in place,
                        // while an exception clears it.
                        if (bitmap != null) background = BitmapDrawable(context.resources, bitmap)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                this.background = null
            }
        } else {
            setBackgroundResource(R.drawable.background_panel)
        }
        setBackgroundColor()
        if (ui.showText) {
            // If showText is set but foreText is blank, nothing is drawn in the foreground,
            // because the icon is hidden in text mode as well.
            if (ui.foreText.isNullOrBlank().not()) {
                val colorInt =
                    (if (ui.isDark) TextColor.Light else TextColor.Dark).value.toInt()
                tvTitle.setTextColor(colorInt)
                tvTitle.text = ui.foreText
                tvTitle.visibility = VISIBLE
            } else {
                tvTitle.visibility = GONE
            }
            ivIco.visibility = GONE
        } else {
            tvTitle.visibility = GONE
            ivIco.visibility = GONE
            if (ui.foreImage1) {
                try {
                    val file = File(dirPath, "1.png")
                    if (file.exists()) {
                        FileInputStream(file).use {
                            val bitmap = BitmapFactory.decodeStream(it)
                            bitmap?.let { btp ->
                                ivIco.setImageBitmap(btp)
                                ivIco.visibility = VISIBLE
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                // With no custom image, the icon comes from the keyInfo res of report0's first
                // entry; if there is no report or no res, the icon stays hidden.
                cstBtnInfo.report0?.let {
                    val res = it.firstOrNull()?.usage?.keyInfo?.res
                    res?.let { r ->
                        ivIco.setImageResource(r)
                        ivIco.visibility = VISIBLE
                    }
                }
            }
        }
        if (ui.showsound) {
            val file = File(dirPath, "sound")
            this.btnSound?.setfile(file)
        } else {
            this.btnSound?.setfile(null)
        }
    }

    /**
     * The new size is applied as scale against this.width and this.height, with a floor of
     * 2·rangeX by 2·rangeY. With the pivot at the view's centre, adding half the growth to
     * translation keeps the top-left corner at lastTx/lastTy. For example, width 100 and tx 20
     * give scaleX 1.2 and translationX lastTx + 10.
     */
    override fun resizeRule(tx: Int, ty: Int) {
        var width = this.width + tx;var height = this.height + ty
        if (width < rangeX * 2) {
            width = (rangeX * 2).toInt()
        }
        if (height < rangeY * 2) {
            height = (rangeY * 2).toInt()
        }
        scaleX = width.toFloat() / this.width
        scaleY = height.toFloat() / this.height
        translationX = lastTx + (scaleX - 1) * this.width / 2
        translationY = lastTy + (scaleY - 1) * this.height / 2
    }

}
