/*
 * Turns a touch point inside a control into either normalized stick coordinates or one of nine
 * grid cells. Both functions are pure and take the view size and the touch position in view
 * pixels.
 */
package com.velvilio.emulcustom.ui.cstbtn

import kotlin.math.min

object Calculation {

    data class PointerPosition(
        val x: Float = 0f,  //x,y [-1~1]
        val y: Float = 0f,
        val d: Float = 0f,  //distance
        val a: Double = 0.0 //angle
    )

    fun rectStickToPolar(
        sideLength: Int,
        vx: Float,
        vy: Float
    ): PointerPosition {
        var x: Float
        var y: Float
        /**
         * The radius l is a quarter of the side and l2 is the centre. Example: side 200 and touch
         * (180,100) give offset (80,0) and d 80 > 50, so x clamps to 50 and the result is (1, 0,
         * 1.6, 0); d itself is never clamped.
         */
        val l = sideLength / 4f
        val l2 = (sideLength / 2).toFloat()
        x = vx - l2
        y = vy - l2
        val a = Math.atan2(y.toDouble(), x.toDouble())
        val d = Math.sqrt((x * x + y * y).toDouble()).toFloat()
        if (d > l) {
            if (x == 0f) {
                if (y > l) y = l else if (y < -l) y = -l
            } else if (y == 0f) {
                if (x > l) x = l else if (x < -l) x = -l
            } else while (x < -l || x > l || y < -l || y > l) {
                // clamp the outlying coordinate and keep the point on the same angle
                if (x > l || x < -l) {
                    if (x > l) x = l
                    if (x < -l) x = -l
                    y = (Math.tan(a) * x).toFloat()
                } else if (y > l || y < -l) {
                    if (y > l) y = l
                    if (y < -l) y = -l
                    x = (y / Math.tan(a)).toFloat()
                }
            }
        }
        return PointerPosition(x / l, y / l, d / l, a)
    }

    fun rectPovToGrid(width: Int, height: Int, vx: Float, vy: Float): Int {

        val w = width
        val h = height
        val size = min(width, height)

        // dd is a quarter of the shorter side and sets a neutral central band on each axis. Cells
        // run clockwise from 1 at the top to 8 at the top-left, with 0 in the middle.
        val dd = size / 4
        return if (vx < (w - dd) / 2) {
            if (vy < (h - dd) / 2) 8
            else if (vy > (h + dd) / 2) 6
            else 7
        } else if (vx > (w + dd) / 2) {
            if (vy < (h - dd) / 2) 2
            else if (vy > (h + dd) / 2) 4
            else 3
        } else {
            if (vy < (h - dd) / 2) 1
            else if (vy > (h + dd) / 2) 5
            else 0
        }
    }
}
