package com.velvilio.emulcustom

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.velvilio.emulcustom.ble.BluetoothLeService
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part, which Android and the phone's user play on a device: the phone's Bluetooth
 * on, the app's service created from the manifest for bindService, permission requests granted
 * and the Bluetooth request answered as a user would, and time passing.
 */
object Host {
    fun phoneOn(): BluetoothLeService {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.VIBRATE)
        val service = Robolectric.setupService(BluetoothLeService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BluetoothLeService::class.java), service.onBind(Intent())
        )
        return service
    }

    /** Lets ms of app time pass (faster than real time), answering the user's dialogs as "yes". */
    fun run(activity: Activity, ms: Long = 200) {
        val looper = shadowOf(Looper.getMainLooper())
        var left = ms
        while (left > 0) {
            looper.idleFor(Duration.ofMillis(50))
            answer(activity)
            Thread.sleep(5)
            left -= 50
        }
        looper.idle()
    }

    /** The activity that this one starts, letting up to 5 s of app time pass for it. */
    fun nextStarted(activity: Activity): Intent {
        repeat(50) {
            shadowOf(activity).nextStartedActivity?.let { return it }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        error("${activity.javaClass.simpleName} started nothing")
    }

    private fun answer(activity: Activity) {
        val shadow = shadowOf(activity)
        while (true) {
            val started = shadow.peekNextStartedActivityForResult() ?: return
            when (started.intent.action) {
                "android.content.pm.action.REQUEST_PERMISSIONS" -> {
                    shadow.nextStartedActivityForResult
                    val names = started.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
                    shadowOf(activity.application).grantPermissions(*names)
                    val result = Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { PackageManager.PERMISSION_GRANTED })
                    shadow.internalCallDispatchActivityResult("@android:requestPermissions:", started.requestCode, Activity.RESULT_OK, result)
                }
                BluetoothAdapter.ACTION_REQUEST_ENABLE -> {
                    shadow.nextStartedActivityForResult
                    shadow.receiveResult(started.intent, Activity.RESULT_OK, null)
                }
                else -> return
            }
        }
    }
}
