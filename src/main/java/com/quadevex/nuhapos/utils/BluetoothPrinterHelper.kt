package com.quadevex.nuhapos.utils

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.widget.Toast
import com.dantsu.escposprinter.EscPosPrinter
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection
import com.dantsu.escposprinter.connection.bluetooth.BluetoothPrintersConnections
import com.dantsu.escposprinter.textparser.PrinterTextParserImg
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

object BluetoothPrinterHelper {

    private const val TAG = "NuhaPOS_Printer"

    // Scope khusus untuk operasi cetak di thread IO
    private val printerScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Menyimpan status worker antrean agar hanya berjalan satu kali di latar belakang
    private var isWorkerRunning = false

    // Unlimited-capacity buffered channel (FIFO queue) antrean cetak tanpa batas!
    private val taskChannel = Channel<PrintTask>(Channel.UNLIMITED)

    private val queueCount = AtomicInteger(0)

    val queueSize: Int
        get() = queueCount.get()


    // Inisialisasi worker antrean FIFO secara langsung agar aktif di latar belakang
    init {
        startQueueWorker()
    }

    /**
     * Menentukan jenis pencetakan yang ada di dalam antrean
     */
    sealed class PrintTask {
        data class TextTask(val context: Context, val text: String) : PrintTask()
        data class BitmapTask(val context: Context, val bitmap: Bitmap) : PrintTask()
        data class PingTask(val context: Context) : PrintTask()
    }

    /**
     * Sistem Listener Laporan Keberhasilan, Kegagalan, dan Status Cetak ke Activity/Fragment.
     */
    interface PrinterStateListener {
        fun onStartPrinting()
        fun onSuccess()
        fun onError(message: String)
    }

    /**
     * Variabel yang dapat diatur oleh Activity pemanggil agar mendapat update visual status printer!
     */
    var printerListener: PrinterStateListener? = null


    /**
     * Memasukkan teks ke antrean cetak secara asynchronous (FIFO). Teks kosong diabaikan.
     */
    fun enqueueText(context: Context, text: String) {
        if (text.isBlank()) return
        queueCount.incrementAndGet()
        printerScope.launch {
            taskChannel.send(PrintTask.TextTask(context, text))
        }
    }

    /**
     * Memasukkan objek Bitmap ke antrean cetak secara asynchronous.
     */
    fun enqueueBitmap(context: Context, bitmap: Bitmap) {
        queueCount.incrementAndGet()
        printerScope.launch {
            taskChannel.send(PrintTask.BitmapTask(context, bitmap))
        }
    }

    /**
     * Memasukkan tugas ping (wake-up) printer Bluetooth ke antrean.
     */
    fun enqueuePing(context: Context) {
        queueCount.incrementAndGet()
        printerScope.launch {
            taskChannel.send(PrintTask.PingTask(context))
        }
    }

    /**
     * Alias fungsional untuk pencetakan Bitmap.
     */
    fun printBitmap(context: Context, bitmap: Bitmap) {
        enqueueBitmap(context, bitmap)
    }

    /**
     * Alias fungsional untuk ping Bluetooth.
     */
    fun pingAndWakeUp(context: Context) {
        enqueuePing(context)
    }

    /**
     * Menghubungkan ke printer Bluetooth terpasang dengan sistem Auto-Retry.
     * Mengembalikan null bila tidak ada printer yang dipasangkan.
     */
    private suspend fun connectWithRetry(maxRetries: Int = 3): BluetoothConnection? {
        for (i in 1..maxRetries) {
            try {
                val connection = BluetoothPrintersConnections.selectFirstPaired() ?: return null
                if (!connection.isConnected) {
                    connection.connect()
                }
                return connection
            } catch (e: Exception) {
                Log.w(TAG, "Koneksi Bluetooth percobaan ke-$i gagal: ${e.message}")
                if (i < maxRetries) {
                    delay(1000) // Tunggu 1 detik sebelum mencoba lagi
                }
            }
        }
        return null
    }

    /**
     * Worker Latar Belakang FIFO yang membaca antrean cetak dan mencetaknya
     * secara berurutan satu demi satu.
     */
    private fun startQueueWorker() {
        if (isWorkerRunning) return
        isWorkerRunning = true
        printerScope.launch {
            var activeConnection: BluetoothConnection? = null
            
            // mengekstrak & membaca setiap task dari antrean secara berurutan
            for (task in taskChannel) {
                try {
                    withContext(Dispatchers.Main) {
                        printerListener?.onStartPrinting()
                    }
                    
                    // Mencoba koneksi kembali jika sebelumnya terputus
                    if (activeConnection == null || !activeConnection.isConnected) {
                        activeConnection = connectWithRetry(3)
                    }

                    if (activeConnection == null) {
                        val errMsg = "Printer Kasir Bluetooth tidak ditemukan atau gagal terhubung!"
                        Log.e(TAG, errMsg)
                        
                        // Memicu status error & Toast di UI
                        withContext(Dispatchers.Main) {
                            printerListener?.onError(errMsg)
                            Toast.makeText(
                                when (task) {
                                    is PrintTask.TextTask -> task.context
                                    is PrintTask.BitmapTask -> task.context
                                    is PrintTask.PingTask -> task.context
                                }, errMsg, Toast.LENGTH_SHORT
                            ).show()
                        }
                        
                        delay(1200)
                        continue
                    }

                    when (task) {
                        is PrintTask.TextTask -> {
                            val printer = EscPosPrinter(activeConnection, 203, 48f, 32)
                            printer.printFormattedText(task.text)
                            activeConnection.write(byteArrayOf())
                        }
                        is PrintTask.BitmapTask -> {
                            val printer = EscPosPrinter(activeConnection, 203, 48f, 32)
                            val imageHex = PrinterTextParserImg.bitmapToHexadecimalString(printer, task.bitmap)
                            printer.printFormattedText("[C]<img>${imageHex}")
                        }
                        is PrintTask.PingTask -> {
                            activeConnection.write(byteArrayOf())
                            val testText = "\n[Printer Wake-Up OK]\nKoneksi Berhasil!\n\n\n"
                            activeConnection.write(testText.toByteArray())
                            activeConnection.write(byteArrayOf())
                        }
                    }
                    
                    // Sukses mencetak, laporkan ke listener
                    withContext(Dispatchers.Main) {
                        printerListener?.onSuccess()
                    }
                    delay(300)

                } catch (e: Exception) {
                    Log.e(TAG, "Error saat mencetak: ${e.message}", e)
                    
                    // Laporkan error ke listener
                    withContext(Dispatchers.Main) {
                        printerListener?.onError("Error Printer: ${e.message}")
                    }
                    
                    try {
                        activeConnection?.disconnect()
                    } catch (ignored: Exception) {}
                    activeConnection = null
                    delay(1500)
                } finally {
                    queueCount.decrementAndGet()
                }

                // Jika antrean sudah kosong, putuskan koneksi fisik Bluetooth
                if (queueCount.get() <= 0) {
                    try {
                        activeConnection?.disconnect()
                    } catch (e: Exception) {
                        Log.e(TAG, "Error saat disconnect: ${e.message}")
                    }
                    activeConnection = null
                    delay(1200)
                } else {
                    // Jeda perantara antar task
                    delay(800)
                }
            }
        }
    }
}
