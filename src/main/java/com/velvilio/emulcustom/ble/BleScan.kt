/*
 * Runs an unfiltered low-latency BLE scan and keeps each result whose device or advertised name
 * contains "velvilio", ignoring case. The scan ends through stop, which is called by the timeout,
 * by sighting the target address, or with INVALID when the scan fails. The scanning flag lets only
 * the first of these endings broadcast.
 */
package com.velvilio.emulcustom.ble

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Scans for dongles, the devices whose name holds "velvilio". The scan ends (SCANSTOP) after
 * SCAN_PERIOD_MS, or as soon as the target address is seen.
 */
@SuppressLint("MissingPermission")
class BleScan(private val activity: Activity) {
    /**
     * Keyed by address, so a dongle seen again replaces its result but keeps its first place in
     * deviceList.
     */
    private val results = LinkedHashMap<String, ScanResult>()
    private val handler = Handler(Looper.getMainLooper())
    private val timeout = Runnable { stop(BleStatus.SCANSTOP) }
    private var target: String? = null
    private var scanning = false

    private val scanner
        get() = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter?.bluetoothLeScanner

    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Results with no name from either source are skipped.
            val name = result.device.name ?: result.scanRecord?.deviceName ?: return
            if (!name.contains("velvilio", true)) return
            results[result.device.address] = result
            // With a null target nothing matches, so the scan runs the full 5000 ms.
            if (result.device.address == target) stop(BleStatus.SCANSTOP)
        }

        override fun onScanFailed(errorCode: Int) {
            stop(BleStatus.INVALID)
        }
    }

    fun start(addr: String?) {
        val scanner = scanner
        if (scanner == null) {
            activity.sendBleStatus(BleStatus.INVALID)
            return
        }
        // A restart stops the old scan without broadcasting, so only SCANNING follows.
        if (scanning) scanner.stopScan(callback)
        results.clear()
        target = addr
        scanning = true
        activity.sendBleStatus(BleStatus.SCANNING)
        // Dropping the pending timeout gives a restarted scan its full period.
        handler.removeCallbacks(timeout)
        handler.postDelayed(timeout, SCAN_PERIOD_MS)
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(null, settings, callback)
    }

    /** Ends a running scan and broadcasts the given status; does nothing when no scan runs. */
    fun stop(status: BleStatus) {
        if (!scanning) return
        scanning = false
        handler.removeCallbacks(timeout)
        scanner?.stopScan(callback)
        activity.sendBleStatus(status)
    }

    fun deviceList(): List<ScanResult> = results.values.toList()

    companion object {
        const val SCAN_PERIOD_MS = 5000L
    }
}
