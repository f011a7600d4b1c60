/*
 * Collects candidate device addresses by combining a BLE scan with devices the phone already has
 * connected over GATT or bonded. startscan empties the shared list and starts scanning, and
 * stopscan ends the scan with a status. getBleScanResultDeviceList rebuilds the list with
 * connected or bonded matches first and scan results after. The activity must be a MainActivity,
 * because the lookup casts it to reach bleService.
 */
package com.velvilio.emulcustom

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.velvilio.emulcustom.ble.BleScan
import com.velvilio.emulcustom.ble.BleStatus

class DevManager(private val activity: Activity) {
    private val blescan = BleScan(activity)
    /**
     * getBleScanResultDeviceList returns this same instance and clears it on each call, so a
     * caller holding it sees it emptied and refilled.
     */
    var devScanList = ArrayList<String>()

    fun startscan(addr: String?) {
        devScanList.clear()
        blescan.start(addr)

    }

    fun stopscan(stopStatus: BleStatus) {
        blescan.stop(stopStatus)
    }

    fun getBleScanResultDeviceList(): ArrayList<String> {
        // Order sets priority: an address that is both bonded and scanned appears once, in its
        // earlier connected-or-bonded slot.
        devScanList.clear()
        for (address in getConnectedDeviceList()) {
            if (!devScanList.contains(address)) {
                devScanList.add(address)
            }
        }

        for (device in blescan.deviceList()) {
            if (!devScanList.contains(device.device.address)) {
                devScanList.add(device.device.address)
            }
        }
        return devScanList
    }

    //get velvilio devices connected to or bonded with this phone
    private fun getConnectedDeviceList(): ArrayList<String> {
        val addressList = ArrayList<String>()
        // With no bleService or no connect permission the lookup is skipped and an empty list is
        // returned.
        if ((activity as MainActivity).bleService?.checkBleConnectPermission() == true) {
            val bluetoothManager =
                activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val connectedList = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT)
            if (connectedList != null) {
                for (device in connectedList) {
                    // Unnamed devices are skipped. The match is a case-insensitive substring test
                    // for "velvilio".
                    if (device.name != null) {
                        if (device.name.contains("velvilio", true)) {
                            if (!addressList.contains(device.address)) {
                                addressList.add(device.address)
                            }
                        }
                    }
                }
            }
            // Bonded devices are added after GATT-connected ones, and addresses already listed are
            // not added again.
            val mBluetoothAdapter = bluetoothManager.adapter
            if (mBluetoothAdapter != null) {
                val devList = mBluetoothAdapter.bondedDevices
                if (devList != null) {
                    for (device in devList) {
                        if (device.name != null) {
                            if (device.name.contains("velvilio", true)) {
                                if (!addressList.contains(device.address)) {
                                    addressList.add(device.address)
                                }
                            }
                        }
                    }
                }
            }
        }

        return addressList
    }

}
