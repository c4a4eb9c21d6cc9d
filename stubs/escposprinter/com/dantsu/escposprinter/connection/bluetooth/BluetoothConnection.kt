/*
 * Stand-in for the ESC/POS printer library's Bluetooth connection (see EscPosPrinter): an RFCOMM
 * socket on the serial-port UUID to one device.
 */
package com.dantsu.escposprinter.connection.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.util.UUID

@SuppressLint("MissingPermission")
class BluetoothConnection(private val device: BluetoothDevice) {

    private var socket: BluetoothSocket? = null

    val isConnected: Boolean
        get() = socket?.isConnected == true

    fun connect(): BluetoothConnection {
        val newSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID)
        try {
            newSocket.connect()
        } catch (e: IOException) {
            newSocket.close()
            // A failed connect rethrows the IOException here, whereas the library's connect wraps
            // it in an EscPosConnectionException.
            throw e
        }
        socket = newSocket
        return this
    }

    fun disconnect() {
        socket?.close()
        socket = null
    }

    fun write(bytes: ByteArray) {
        val out = (socket ?: throw IOException("Printer is not connected")).outputStream
        out.write(bytes)
        out.flush()
    }

    private companion object {
        val SERIAL_PORT_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
