// Stand-in for the velvilio USB dongle (a device, not rebuilt here), played on Robolectric's Bluetooth shadows.
package dongle

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import com.velvilio.emulcustom.ble.GattInfo
import java.util.UUID
import org.robolectric.Shadows.shadowOf

/**
 * STAND-IN for the velvilio USB dongle, a device that is not rebuilt here. It plays the dongle on
 * Robolectric's Bluetooth shadows: it advertises under a "velvilio" name, accepts (or refuses)
 * the app's GATT connection, serves the HID bridge and Device Information services that GattInfo
 * names, records every report and command written to it, and sends what the PC would send (the
 * keyboard LED report) and the emulate notice. The app reaches it only through the Android
 * Bluetooth API; DongleGattShadow hands it the app's reads and writes.
 */
class VelvilioDongle(
    val address: String = "5A:11:CE:00:00:01",
    name: String = "velvilio HID",
    serial: String = "VV-000001",
    emulates: Int = 1
) {
    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)

    /** Everything the app wrote, in order. */
    val written = mutableListOf<Pair<UUID, ByteArray>>()

    /** false: connections fail as a dongle out of reach would. */
    var acceptConnection = true

    private var gatt: BluetoothGatt? = null

    private val services = listOf(
        BluetoothGattService(GattInfo.SERVICE_HID_BRIDGE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            for (uuid in listOf(GattInfo.REPORT_KEYBOARD, GattInfo.REPORT_MOUSE, GattInfo.REPORT_CONSUMER,
                    GattInfo.REPORT_CUSTOM_IN, GattInfo.CLIENT_CHARACTERISTIC_COMMAND))
                addCharacteristic(characteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE, null))
            for (uuid in listOf(GattInfo.REPORT_KEYBOARD_LED, GattInfo.REPORT_CUSTOM_OUT))
                addCharacteristic(characteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null))
            addCharacteristic(characteristic(GattInfo.EMULATE_DEVICE,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_READ,
                byteArrayOf(emulates.toByte())))
        },
        BluetoothGattService(GattInfo.SERVICE_DEVICE_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            val read = BluetoothGattCharacteristic.PROPERTY_READ
            addCharacteristic(characteristic(GattInfo.SYSTEM_ID, read, byteArrayOf(0x5A, 0x11, 0xCE.toByte(), 0, 0, 0, emulates.toByte(), 1)))
            addCharacteristic(characteristic(GattInfo.MODEL_NUMBER, read, "HID-1".toByteArray()))
            addCharacteristic(characteristic(GattInfo.SERIAL_NUMBER, read, serial.toByteArray()))
            addCharacteristic(characteristic(GattInfo.FIRMWARE_REVISION, read, "1.0".toByteArray()))
            addCharacteristic(characteristic(GattInfo.HARDWARE_REVISION, read, "A".toByteArray()))
        }
    )

    init {
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor(::connect)
        dongles[address] = this
    }

    /** Plugged in: it advertises, so the app's next scan finds it (the phone's Bluetooth must be on). */
    fun plugIn() {
        @Suppress("DEPRECATION")
        shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
            .addScanResult(ScanResult(device, null, -40, 0L))
    }

    /** Pulled out: the link drops. */
    fun unplug() {
        gatt?.let { shadowOf(it).notifyDisconnection(address) }
        gatt = null
    }

    /** The PC's keyboard LEDs: bit 0 Num Lock, bit 1 Caps Lock, bit 2 Scroll Lock. */
    fun sendLed(bits: Int) = notify(GattInfo.REPORT_KEYBOARD_LED, byteArrayOf(bits.toByte()))

    /** The dongle now emulates the device of this code. */
    fun sendEmulate(code: Int) = notify(GattInfo.EMULATE_DEVICE, byteArrayOf(code.toByte()))

    /** The bytes written to one characteristic, in order. */
    fun reports(uuid: UUID): List<ByteArray> = written.filter { it.first == uuid }.map { it.second }

    val isConnected get() = gatt != null

    internal fun dropped(g: BluetoothGatt) {
        if (gatt === g) gatt = null
    }

    internal fun receive(uuid: UUID, value: ByteArray) {
        written += uuid to value.copyOf()
    }

    private fun notify(uuid: UUID, value: ByteArray) {
        val g = gatt ?: return
        val c = services.firstNotNullOf { it.getCharacteristic(uuid) }
        shadowOf(g).gattCallback.onCharacteristicChanged(g, c, value)
    }

    private fun connect(g: BluetoothGatt) {
        val shadow = shadowOf(g)
        for (service in services) {
            shadow.addDiscoverableService(service)
            for (c in service.characteristics)
                if (c.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) shadow.allowCharacteristicNotification(c)
        }
        Handler(Looper.getMainLooper()).post {
            if (acceptConnection) {
                gatt = g
                shadow.notifyConnection(address)
            } else {
                shadow.gattCallback.onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED)
            }
        }
    }

    private fun characteristic(uuid: UUID, properties: Int, value: ByteArray?) =
        BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
            if (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0)
                addDescriptor(BluetoothGattDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE))
            @Suppress("DEPRECATION")
            if (value != null) setValue(value)
        }

    companion object {
        private val dongles = mutableMapOf<String, VelvilioDongle>()

        fun of(address: String) = dongles[address]
    }
}
