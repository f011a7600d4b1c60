// Part of the stand-in for the velvilio USB dongle: the Bluetooth GATT link as Robolectric shadows it.
package dongle

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothGatt

/**
 * Part of the dongle STAND-IN: Robolectric's BluetoothGatt with the dongle on the other end, so
 * that each write and a disconnect reach the VelvilioDongle at that address (reads are answered
 * from the dongle's characteristics by Robolectric itself). Registered for all runs in
 * robolectric.properties.
 */
@Implements(BluetoothGatt::class)
class DongleGattShadow : ShadowBluetoothGatt() {
    @RealObject
    private lateinit var gatt: BluetoothGatt

    @Implementation(minSdk = 33)
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int {
        VelvilioDongle.of(gatt.device.address)?.receive(characteristic.uuid, value)
        return super.writeCharacteristic(characteristic, value, writeType)
    }

    @Implementation
    override fun disconnect() {
        VelvilioDongle.of(gatt.device.address)?.dropped(gatt)
        super.disconnect()
    }
}
