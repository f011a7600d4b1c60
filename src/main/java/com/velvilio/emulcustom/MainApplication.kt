/*
 * Initializes shared singletons once per process, then appends one page entry with id 0, labelled
 * by the add_custom_deck string, to DataManager.customPageList.
 */
package com.velvilio.emulcustom

import android.app.Application
import android.content.Context
import com.velvilio.emulcustom.data.DataManager
import com.velvilio.emulcustom.keyinfo.CstPageInfo
import com.velvilio.emulcustom.keyinfo.KeyStatus
import com.velvilio.emulcustom.utils.Prefiles

class MainApplication : Application() {
    override fun onCreate() {
        // Prefiles must be ready before GlobalSetting.init, which reads and repairs stored values
        // through it.
        super.onCreate()

        //Prefiles
        Prefiles.init(applicationContext, "prefs_setting", Context.MODE_PRIVATE)

        //keys event status
        KeyStatus.init()

        //setting
        GlobalSetting.init()

        //data resource
        DataManager.init(applicationContext)
        DataManager.customPageList.add(
            CstPageInfo(
                0,
                getString(R.string.add_custom_deck)
            )
        )


    }
}
