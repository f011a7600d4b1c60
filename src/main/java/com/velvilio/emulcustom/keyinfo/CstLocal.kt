/*
 * Keeps a control's rectangle as fractions of screen width and height, plus the orientation it was
 * laid out for. init places a default-size rectangle for a control kind in the middle of a grid of
 * 16 by 28 cells in portrait or 30 by 14 in landscape. aligning later snaps an edited rectangle to
 * that grid and keeps its top-left cell on screen.
 */
package com.velvilio.emulcustom.keyinfo

import kotlin.math.roundToInt

data class CstLocal(
    var left: Float = 0f,
    var top: Float = 0f,
    var width: Float = 0.3f,
    var height: Float = 0.3f,
    var isLandscape: Boolean = false
) {
    // default size, centered on the screen grid
    fun init(ls: Boolean,type: CstBtnType)
    {
        // E.g. landscape Simple: left = (30-6)/2/30 = 0.4, top = (14-2)/2/14 ≈ 0.429, width = 6/30
        // = 0.2, height = 2/14 ≈ 0.143.
        isLandscape = ls
        if(isLandscape) {
            when(type) {
                CstBtnType.Simple->{
                    left = (divLsH - dwButton) / 2 / divLsH
                    top = (divLsV - 2) / 2 / divLsV
                    width = dwButton / divLsH
                    height = 2 / divLsV
                }
                CstBtnType.Macro->{
                    left = (divLsH - dwButton) / 2 / divLsH
                    top = (divLsV - 2) / 2 / divLsV
                    width = dwButton / divLsH
                    height = 2 / divLsV
                }
                CstBtnType.Slider->{
                    left = (divLsH - dwButton) / 2 / divLsH
                    top = (divLsV - 2) / 2 / divLsV
                    width = dwButton / divLsH
                    height = 2 / divLsV
                }
                CstBtnType.Knob,CstBtnType.Dpad->{
                    left = (divLsH - dwKnobDpad) / 2 / divLsH
                    top = (divLsV - 8) / 2 / divLsV
                    width = dwKnobDpad / divLsH
                    height = 8 / divLsV
                }
                CstBtnType.MousePad->{
                    left = (divLsH - dwMousepad) / 2 / divLsH
                    top = (divLsV - 8) / 2 / divLsV
                    width = dwMousepad / divLsH
                    height = 8 / divLsV
                }
            }
        } else {
            when(type) {
                CstBtnType.Simple->{
                    left = (divPrH - dwButton) / 2 / divPrH
                    top = (divPrV - 2) / 2 / divPrV
                    width = dwButton / divPrH
                    height = 2 / divPrV
                }
                CstBtnType.Macro->{
                    left = (divPrH - dwButton) / 2 / divPrH
                    top = (divPrV - 2) / 2 / divPrV
                    width = dwButton / divPrH
                    height = 2 / divPrV
                }
                CstBtnType.Slider->{
                    left = (divPrH - dwButton) / 2 / divPrH
                    top = (divPrV - 2) / 2 / divPrV
                    width = dwButton / divPrH
                    height = 2 / divPrV
                }
                // Knob and Dpad share a block 8 columns wide and 8 rows high; in portrait, left =
                // (16-8)/2/16 = 0.25 and width = 8/16 = 0.5.
                CstBtnType.Knob,CstBtnType.Dpad->{
                    left = (divPrH - dwKnobDpad) / 2 / divPrH
                    top = (divPrV - 8) / 2 / divPrV
                    width = dwKnobDpad / divPrH
                    height = 8 / divPrV
                }
                CstBtnType.MousePad->{
                    left = (divPrH - dwMousepad) / 2 / divPrH
                    top = (divPrV - 8) / 2 / divPrV
                    width = dwMousepad / divPrH
                    height = 8 / divPrV
                }
            }
        }
    }
  
    fun aligning(isLandscape: Boolean) {
        // Uses the parameter, not the stored isLandscape, to choose the cell size.
        val dw: Float = 1.0f / if (isLandscape) divLsH else divPrH
        val dh: Float = 1.0f / if (isLandscape) divLsV else divPrV
    
        // Rounds each value to the nearest whole cell. E.g. in portrait, left 0.1 is 1.6 cells and
        // becomes 2 cells, which is 0.125; a width under half a cell rounds to zero.
        left = (left / dw).roundToInt() * dw
        width = (width / dw).roundToInt() * dw
        top = (top / dh).roundToInt() * dh
        height = (height / dh).roundToInt() * dh
    
        // Only left and top are clamped, which keeps at least one cell on screen; width and height
        // are not, so the rectangle may extend past 1.
        if(left < 0f) left = 0f
        if(left > 1f - dw) left = 1f - dw
        if(top < 0f) top = 0f
        if(top > 1f - dh) top = 1f - dh
    }
}
