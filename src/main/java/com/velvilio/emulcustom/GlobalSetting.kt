/*
 * Holds app-wide settings in memory; init loads them from Prefiles, so it must run after
 * Prefiles.init.
 */
package com.velvilio.emulcustom

import com.velvilio.emulcustom.dev.EmulDevice
import com.velvilio.emulcustom.utils.Prefiles

object GlobalSetting {

    var vibrationAmplitude: Int = Constants.amplitudeDefault
    var cstPageId: Int = 0

    var emulDevice: EmulDevice? = null
    var emulDeviceStatus: Int = 0

    var emulDeviceVer: Int = 0

    var soundenable = true

    var sensMouse = Constants.sensitivityDefault

    /**
     * Values are read once here and kept in memory, so later changes to storage are not picked up
     * unless init runs again.
     */
    fun init() {
        cstPageId = Prefiles.getInt(Constants.PREFS_LASTDECK_ID, 0)


        soundenable = Prefiles.getBoolean(Constants.PREFS_SOUND_ENANBLE, true)
        sensMouse = Prefiles.getInt(Constants.PREFS_SENS_MOUSE, Constants.sensitivityDefault)
        // Out-of-range values are repaired in memory and in storage: a stored 5 is below 10, so 30
        // is used and 30 is written back.
        if (sensMouse < Constants.sensitivityMin || sensMouse > Constants.sensitivityMax) {
            sensMouse = Constants.sensitivityDefault
            Prefiles.putInt(Constants.PREFS_SENS_MOUSE, Constants.sensitivityDefault)
        }

        vibrationAmplitude = Prefiles.getInt(Constants.PREFS_VIBRATE_AMPLITUDE, Constants.amplitudeDefault)
        // Same repair for amplitude: a stored 300 exceeds 255, so 128 is used and saved.
        if (vibrationAmplitude < 0 || vibrationAmplitude > Constants.amplitudeMax) {
            vibrationAmplitude = Constants.amplitudeDefault
            Prefiles.putInt(Constants.PREFS_VIBRATE_AMPLITUDE, Constants.amplitudeDefault)
        }


    }

}
