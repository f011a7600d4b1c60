/*
 * Keeps one GATT link and runs every request to it through a single queue on the main thread.
 * gattConnect opens the link, and after discovery the setup ops turn on three notifications, read
 * six characteristics and end with ready, which sets connected. Only then does enqueue accept
 * writes, so reports asked for earlier are dropped. Callbacks are posted to the main thread and
 * ignored unless they belong to the current gatt, and lost and close reset the queue and shared
 * state when the link ends.
 */
package com.velvilio.emulcustom.ble

import android.Manifest
import android.annotation.SuppressLint
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.velvilio.emulcustom.Constants
import com.velvilio.emulcustom.GlobalSetting
import com.velvilio.emulcustom.dev.EmulDevice
import com.velvilio.emulcustom.utils.Prefiles
import java.util.UUID

/**
 * The link to the dongle. It connects by address, discovers the dongle's services, turns on the
 * notifications of what the PC sends, reads the device information, and then writes the reports
 * one at a time in the order they were asked for. All GATT work runs on the main thread.
 */
@SuppressLint("MissingPermission")
class BluetoothLeService : Service() {
    inner class LocalBinder : Binder() {
        fun getService(): BluetoothLeService = this@BluetoothLeService
    }

    /** The dongle of the current link and what it told about itself. */
    class VelvilioDevice(val device: BluetoothDevice) {
        var systemid: ByteArray? = null
        var serialnumber: String? = null
    }

    private val binder = LocalBinder()
    private val handler = Handler(Looper.getMainLooper())

    /** Each operation starts one GATT request and returns true when its callback is awaited. */
    private val ops = ArrayDeque<(BluetoothGatt) -> Boolean>()
    /**
     * True while a started request awaits its callback; next runs no further op until done clears
     * it.
     */
    private var waiting = false
    private var gatt: BluetoothGatt? = null
    private var current: VelvilioDevice? = null
    /**
     * Set only by ready, after the setup ops; enqueue drops operations while it is false.
     */
    private var connected = false

    override fun onBind(intent: Intent): IBinder = binder

    override fun onDestroy() {
        gattDisconnectAll()
        super.onDestroy()
    }

    /**
     * Below Android 12 there is no runtime BLUETOOTH_CONNECT permission, so the check passes.
     */
    fun checkBleConnectPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    /** Starts a link to the dongle at address, ending any other; false when none can start. */
    fun gattConnect(address: String): Boolean {
        // checkBluetoothAddress accepts only six colon-separated pairs of upper-case hex digits,
        // so a lower-case address returns false.
        if (!checkBleConnectPermission() || !BluetoothAdapter.checkBluetoothAddress(address)) return false
        val adapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
        if (adapter == null || !adapter.isEnabled) return false
        gattDisconnectAll()
        val device = adapter.getRemoteDevice(address)
        current = VelvilioDevice(device)
        sendBleStatus(BleStatus.CONNECTING)
        gatt = device.connectGatt(this, false, callback, BluetoothDevice.TRANSPORT_LE)
        return gatt != null
    }

    fun getCurrentAddress(): String? = current?.device?.address

    fun currentDevice(): VelvilioDevice? = current

    fun gattDisconnectAll() {
        val g = gatt ?: return
        g.disconnect()
        // Passes true, so DISCONNECT is broadcast even for a link that was still connecting.
        lost(g, true)
    }

    /** Queues a write of data to the characteristic uuid; dropped while no dongle is connected. */
    fun bleWriteDataReq(uuid: UUID, data: ByteArray) = enqueue { g ->
        val c = characteristic(g, uuid) ?: return@enqueue false
        // From Android 13 the call returns a status code; earlier it sets the characteristic's
        // value and returns whether the write started. Either way, true makes the queue wait for
        // onCharacteristicWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeCharacteristic(c, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            c.value = data
            @Suppress("DEPRECATION")
            g.writeCharacteristic(c)
        }
    }

    /** Queues a pause of one connection interval between two writes. */
    fun bleWriteDelay() = enqueue { g ->
        handler.postDelayed({ if (gatt === g) done() }, Constants.SAMPLING_CONN_INTERVAL.toLong())
        // Returning true holds the queue, and the posted done releases it after
        // Constants.SAMPLING_CONN_INTERVAL ms, unless the link has changed by then.
        true
    }

    private fun enqueue(op: (BluetoothGatt) -> Boolean) {
        handler.post {
            // Posting keeps all queue access on the main thread; an op is added only if connected
            // holds when the post runs.
            if (connected) {
                ops.addLast(op)
                next()
            }
        }
    }

    private fun next() {
        val g = gatt ?: return
        while (!waiting && ops.isNotEmpty()) {
            // An op that starts nothing returns false, and the loop goes straight to the next, so
            // a missing characteristic never stalls the queue.
            waiting = ops.removeFirst()(g)
        }
    }

    private fun done() {
        // The callbacks call this without checking status, so a failed request still releases the
        // queue.
        waiting = false
        next()
    }

    private fun characteristic(g: BluetoothGatt, uuid: UUID): BluetoothGattCharacteristic? =
        g.services.firstNotNullOfOrNull { it.getCharacteristic(uuid) }

    private fun enableNotification(g: BluetoothGatt, uuid: UUID): Boolean {
        val c = characteristic(g, uuid) ?: return false
        if (!g.setCharacteristicNotification(c, true)) return false
        // Enabling locally is not enough: the remote side sends notifications only after its CCCD
        // is written.
        val d = c.getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG) ?: return false
        val value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeDescriptor(d, value) == BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            d.value = value
            @Suppress("DEPRECATION")
            g.writeDescriptor(d)
        }
    }

    private fun read(g: BluetoothGatt, uuid: UUID): Boolean {
        val c = characteristic(g, uuid) ?: return false
        return g.readCharacteristic(c)
    }

    /** Forgets the link; the caller says how it ended. */
    private fun close() {
        // Clearing gatt first makes onGatt drop any callback still posted for the old link.
        gatt = null
        current = null
        connected = false
        ops.clear()
        waiting = false
        // The emulated device is forgotten with the link, and receivers are told it is unknown
        // only if it was known.
        if (GlobalSetting.emulDevice != null) {
            GlobalSetting.emulDevice = null
            emulateNotice(false)
        }
    }

    private fun lost(g: BluetoothGatt, wasConnected: Boolean) {
        close()
        // close runs before g.close, so gatt no longer matches g when its last callbacks arrive.
        g.close()
        sendBleStatus(if (wasConnected) BleStatus.DISCONNECT else BleStatus.CONNECTFAIL)
    }

    private fun ready(g: BluetoothGatt) {
        connected = true
        Prefiles.putString(Constants.PREFS_VELVILIO_ADDRESS, g.device.address)
        sendBleStatus(BleStatus.CONNECTED)
        // EMULATE_DEVICE is read before ready runs, so a value read during setup is announced
        // here.
        if (GlobalSetting.emulDevice != null) emulateNotice(true)
    }

    private fun emulateNotice(known: Boolean) {
        sendBroadcast(
            Intent("emuldecks.ble.NOTIFY_DEVICE_EMULATE").setPackage(packageName)
                .putExtra(Constants.EXTRA_VALUEPARA, known)
        )
    }

    private fun received(uuid: UUID, value: ByteArray) {
        val device = current ?: return
        when (uuid) {
            GattInfo.SYSTEM_ID -> {
                device.systemid = value
                // Bytes 6 and 7 are stored as unsigned values, so a byte of -1 is kept as 255; a
                // shorter value stores neither.
                if (value.size >= 8) {
                    Prefiles.putInt(Constants.PREFS_VELVILIO_SYSTEM_ID6, value[6].toInt() and 0xFF)
                    Prefiles.putInt(Constants.PREFS_VELVILIO_SYSTEM_ID7, value[7].toInt() and 0xFF)
                }
            }
            GattInfo.SERIAL_NUMBER -> {
                device.serialnumber = String(value)
                Prefiles.putString(Constants.PREFS_VELVILIO_SERIAL_NUMBER, device.serialnumber)
            }
            GattInfo.MODEL_NUMBER -> Prefiles.putString(Constants.PREFS_VELVILIO_MODEL_NUMBER, String(value))
            GattInfo.FIRMWARE_REVISION -> Prefiles.putString(Constants.PREFS_VELVILIO_FIRMWARE_VER, String(value))
            GattInfo.HARDWARE_REVISION -> Prefiles.putString(Constants.PREFS_VELVILIO_HARDWARE_VER, String(value))
            GattInfo.EMULATE_DEVICE -> {
                // An empty value or an unknown code leaves emulDevice null; byte 2, for example,
                // gives Composite.
                GlobalSetting.emulDevice = value.firstOrNull()?.let { EmulDevice.of(it.toInt()) }
                // During setup connected is false, so ready sends the notice instead.
                if (connected) emulateNotice(GlobalSetting.emulDevice != null)
            }
            else -> sendBroadcast(
                Intent("emuldeck.ble.GATT_GETDATA").setPackage(packageName)
                    .putExtra("emuldeck.ble.EXTRA_UUID", uuid.toString())
                    .putExtra("emuldeck.ble.EXTRA_DATA", value)
            )
        }
    }

    /** Callbacks come on a binder thread; each is handed to the main thread, for the live link only. */
    private fun onGatt(g: BluetoothGatt, block: () -> Unit) {
        // The identity check drops callbacks of a link that lost or gattConnect has already
        // replaced.
        handler.post { if (g === gatt) block() }
    }

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = onGatt(g) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                sendBleStatus(BleStatus.DISCOVER)
                // A discovery that cannot start ends the link as CONNECTFAIL.
                if (!g.discoverServices()) lost(g, false)
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A drop before ready reports CONNECTFAIL; a drop after it reports DISCONNECT.
                lost(g, connected)
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = onGatt(g) {
            // A device without the HID bridge service is refused and reported as CONNECTFAIL.
            if (status != BluetoothGatt.GATT_SUCCESS || g.getService(GattInfo.SERVICE_HID_BRIDGE) == null) {
                g.disconnect()
                lost(g, false)
                return@onGatt
            }
            // The setup ops go on the queue directly, because enqueue would drop them while
            // connected is false.
            for (uuid in listOf(GattInfo.REPORT_KEYBOARD_LED, GattInfo.REPORT_CUSTOM_OUT, GattInfo.EMULATE_DEVICE))
                ops.addLast { enableNotification(it, uuid) }
            for (uuid in listOf(GattInfo.SYSTEM_ID, GattInfo.MODEL_NUMBER, GattInfo.SERIAL_NUMBER,
                    GattInfo.FIRMWARE_REVISION, GattInfo.HARDWARE_REVISION, GattInfo.EMULATE_DEVICE))
                ops.addLast { read(it, uuid) }
            // Returning false keeps the queue from waiting after ready.
            ops.addLast { ready(it); false }
            next()
        }

        override fun onCharacteristicRead(
            g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int
        ) {
            // The bytes are copied on the binder thread, so the posted block holds its own array.
            val data = value.copyOf()
            onGatt(g) {
                if (status == BluetoothGatt.GATT_SUCCESS) received(c.uuid, data)
                // done runs even for a failed read, so the next setup op still starts.
                done()
            }
        }

        // This is the form the platform calls before Android 13. It forwards the characteristic's
        // value, or an empty array when that is null.
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) =
            onCharacteristicRead(g, c, @Suppress("DEPRECATION") c.value ?: ByteArray(0), status)

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) =
            onGatt(g) { done() }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = onGatt(g) { done() }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            val data = value.copyOf()
            onGatt(g) { received(c.uuid, data) }
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) =
            onCharacteristicChanged(g, c, @Suppress("DEPRECATION") c.value ?: ByteArray(0))
    }
}
