/*
 * init must run before run, because until then vibrator is null and run does nothing. From API 31
 * (S), the default vibrator comes from VibratorManager. run reads the amplitude on every press, so
 * a change to the setting applies to the next key.
 */
package com.velvilio.emulcustom.utils

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.velvilio.emulcustom.GlobalSetting

/**
 * A short buzz at GlobalSetting.vibrationAmplitude for each key press; amplitude 0 is off.
 */
object MyVibrator {
    private const val DURATION_MS = 20L
    private var vibrator: Vibrator? = null

    fun init(context: Context) {
        vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        else
            @Suppress("DEPRECATION") (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
    }

    fun run() {
        val amplitude = GlobalSetting.vibrationAmplitude
        if (amplitude <= 0) return
        vibrator?.vibrate(VibrationEffect.createOneShot(DURATION_MS, amplitude))
    }
}
