/*
 * Shows the dongle link's status as a toolbar icon: each status picks one of four images, and the
 * rotation runs only while scanning, connecting or discovering.
 */
package com.velvilio.emulcustom.ble

import android.content.Context
import android.util.AttributeSet
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.AppCompatImageView
import com.velvilio.emulcustom.R

/**
 * The link icon in the toolbar: an icon for each BleStatus, turning while the app scans or
 * connects.
 */
class BleStatusView(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    init {
        update(BleStatus.STOP)
    }

    fun update(status: BleStatus) {
        setImageResource(
            when (status) {
                BleStatus.STOP, BleStatus.SCANNING, BleStatus.SCANSTOP -> R.drawable.svg_scan
                BleStatus.CONNECTING, BleStatus.DISCOVER -> R.drawable.svg_loop
                BleStatus.CONNECTED, BleStatus.DISCONNECT -> R.drawable.svg_device
                BleStatus.CONNECTFAIL, BleStatus.INVALID -> R.drawable.svg_error
            }
        )
        // Only STOP and DISCONNECT are dimmed to half opacity, so a lost link keeps the device
        // icon, greyed.
        alpha = if (status == BleStatus.DISCONNECT || status == BleStatus.STOP) 0.5f else 1f
        contentDescription = status.name
        // A fresh animation is loaded on each such update, so the turn restarts.
        if (status == BleStatus.SCANNING || status == BleStatus.CONNECTING || status == BleStatus.DISCOVER)
            startAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_rotate_with_center))
        else clearAnimation()
    }
}
