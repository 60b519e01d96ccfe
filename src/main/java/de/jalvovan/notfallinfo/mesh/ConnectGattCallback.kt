/*
 * Runs one GATT client session: after connecting it requests a 512-byte MTU, starts service
 * discovery, reads the mesh characteristic once and hands the bytes to the manager. The private
 * flag keeps the MTU callback and a 400 ms fallback from starting discovery again once a call has
 * returned true. A disconnect or missing characteristic before a successful non-empty read, or any
 * failed read, removes targetPacketId from recentAttempts.
 */
package de.jalvovan.notfallinfo.mesh

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

class ConnectGattCallback(
    private val manager: BleSwarmManager,
    private val readSucceeded: AtomicBoolean,
    private val targetPacketId: Long,
    private val timeoutRunnable: Runnable
) : BluetoothGattCallback() {
    /**
     * Set only when a discoverServices call returned true, so a failed start leaves the other path
     * free to retry.
     */
    private var servicesDiscovered = false

    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                // Discovery starts at once when the MTU request cannot be issued; otherwise it
                // waits for onMtuChanged or the fallback below.
                if (gatt == null || !gatt.requestMtu(512)) {
                    servicesDiscovered = gatt?.discoverServices() == true
                } else {
                    // Fallback, falls onMtuChanged nicht rechtzeitig kommt
                    manager.mainHandler.postDelayed({
                        if (!servicesDiscovered) {
                            servicesDiscovered = gatt?.discoverServices() == true
                        }
                    }, 400L)
                }
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                // Removal lets the packet be attempted again; after a good read the entry stays.
                if (!readSucceeded.get()) {
                    manager.recentAttempts.remove(targetPacketId)
                }
                manager.cleanupGatt(gatt, timeoutRunnable)
            }
        }
    }

    override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
        // On the main thread, like the fallback, so only one of them starts discovery.
        manager.mainHandler.post {
            if (!servicesDiscovered) {
                Log.i("BleSwarmManager", "GATT MTU auf $mtu Bytes verhandelt. Suche Services...")
                servicesDiscovered = gatt?.discoverServices() == true
            }
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        val service = gatt?.getService(BleSwarmManager.SERVICE_UUID)
        val characteristic = service?.getCharacteristic(BleSwarmManager.CHAR_UUID)
        // Without the characteristic the attempt counts as failed and the connection is cleaned
        // up.
        if (characteristic != null) {
            gatt?.readCharacteristic(characteristic)
        } else {
            if (!readSucceeded.get()) {
                manager.recentAttempts.remove(targetPacketId)
            }
            manager.cleanupGatt(gatt, timeoutRunnable)
        }
    }

    @Suppress("DEPRECATION")
    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int
    ) {
        // A successful status with an empty value still counts as failed; the payload goes to the
        // manager either way.
        if (status == BluetoothGatt.GATT_SUCCESS && value.isNotEmpty()) {
            readSucceeded.set(true)
        } else {
            manager.recentAttempts.remove(targetPacketId)
        }
        manager.handleGattPayload(value, status, gatt, timeoutRunnable)
    }

    @Suppress("DEPRECATION")
    override fun onCharacteristicRead(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?,
        status: Int
    ) {
        // A null characteristic yields an empty array, which counts as a failed read below.
        val value = characteristic?.value ?: byteArrayOf()
        if (status == BluetoothGatt.GATT_SUCCESS && value.isNotEmpty()) {
            readSucceeded.set(true)
        } else {
            manager.recentAttempts.remove(targetPacketId)
        }
        manager.handleGattPayload(value, status, gatt, timeoutRunnable)
    }
}
