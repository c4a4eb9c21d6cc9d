/*
 * Stand-in for the ESC/POS printer library's printer lookup (see EscPosPrinter).
 */
package com.dantsu.escposprinter.connection.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter

object BluetoothPrintersConnections {

    /** A connection to the first bonded device of the default adapter, or null when none is paired. */
    @SuppressLint("MissingPermission")
    fun selectFirstPaired(): BluetoothConnection? =
        BluetoothAdapter.getDefaultAdapter()?.bondedDevices?.firstOrNull()?.let { BluetoothConnection(it) }
}
