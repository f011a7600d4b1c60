/*
 * Keeps one SoundPool with at most two streams and one loaded sound at a time. setfile replaces
 * the sound, and play uses whichever sound is loaded now.
 */
package com.velvilio.emulcustom.utils

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import com.velvilio.emulcustom.R
import java.io.File

/**
 * A button's click: its own sound file, or R.raw.btnsound when it has none.
 */
class BtnSound(private val context: Context) {
    private val pool = SoundPool.Builder()
        .setMaxStreams(2)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()
    private var soundId = 0

    fun setfile(file: File?) {
        // The previous sound is unloaded first, so repeated setfile calls do not accumulate sounds
        // in the pool.
        if (soundId != 0) pool.unload(soundId)
        // A null path, a missing path or a folder all fail isFile, so setfile(null) loads the
        // bundled btnsound.
        soundId = if (file != null && file.isFile) pool.load(file.path, 1) else pool.load(context, R.raw.btnsound, 1)
    }

    fun play() {
        // Zero means nothing is loaded, either before the first setfile or after release.
        if (soundId != 0) pool.play(soundId, 1f, 1f, 1, 0, 1f)
    }

    fun release() {
        pool.release()
        soundId = 0
    }
}
