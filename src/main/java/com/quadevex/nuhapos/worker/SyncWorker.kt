/*
 * Uploads locally stored sales that are still pending to the server as one batch from a
 * WorkManager background job. It opens the Room database, reads the pending sales with their items
 * through SaleRepository, maps each one to SaleDto and SaleItemDto, and posts them all in one
 * SyncSalesRequest. Those sales are marked synced only after a successful HTTP response, so a
 * failed run leaves every row pending to be sent again.
 */
package com.quadevex.nuhapos.worker

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.quadevex.nuhapos.data.local.AppDatabase
import com.quadevex.nuhapos.data.remote.RetrofitClient
import com.quadevex.nuhapos.data.remote.dto.SaleDto
import com.quadevex.nuhapos.data.remote.dto.SaleItemDto
import com.quadevex.nuhapos.data.remote.dto.SyncSalesRequest
import com.quadevex.nuhapos.data.repository.SaleRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    /**
     * Runs on the IO dispatcher because the database and network calls block, and every path hands
     * its Result back through withContext.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            val db = AppDatabase.getDatabase(applicationContext)
            val repository = SaleRepository(db.saleDao())
            
            // 1. Cek apakah ada transaksi yang belum ter-sinkron
            val pendingSales = repository.getPendingSales()
            // An empty queue counts as success, so no request is made and no retry is scheduled.
            if (pendingSales.isEmpty()) {
                Log.d("SyncWorker", "Tidak ada data transaksi PENDING.")
                return@withContext Result.success()
            }

            // 2. Konversi Entity ke DTO jaringan
            val saleDtos = pendingSales.map { saleWithItems ->
                SaleDto(
                    id = saleWithItems.sale.id,
                    companyId = saleWithItems.sale.companyId,
                    outletId = saleWithItems.sale.outletId,
                    cashierId = saleWithItems.sale.cashierId,
                    deviceId = saleWithItems.sale.deviceId,
                    customerName = saleWithItems.sale.customerName,
                    subtotal = saleWithItems.sale.subtotal,
                    discountAmount = saleWithItems.sale.discountAmount,
                    taxAmount = saleWithItems.sale.taxAmount,
                    grandTotal = saleWithItems.sale.grandTotal,
                    paymentMethod = saleWithItems.sale.paymentMethod,
                    status = saleWithItems.sale.status,
                    createdAt = saleWithItems.sale.createdAt,
                    items = saleWithItems.items.map { item ->
                        SaleItemDto(
                            id = item.id,
                            productId = item.productId,
                            productName = item.productName,
                            qty = item.qty,
                            unitPrice = item.unitPrice,
                            subtotal = item.subtotal
                        )
                    }
                )
            }

            // 3. Kirim data ke server
            val request = SyncSalesRequest(sales = saleDtos)
            val response = RetrofitClient.apiService.syncSales(request)

            // isSuccessful holds only for 2xx status codes.
            if (response.isSuccessful) {
                // 4. Jika sukses, tandai status di Room bahwa data sudah SYNCED
                val syncedIds = pendingSales.map { it.sale.id }
                repository.markSalesAsSynced(syncedIds)
                Log.d("SyncWorker", "Sukses mengirim ${syncedIds.size} transaksi ke server.")
                return@withContext Result.success()
            } else {
                Log.e("SyncWorker", "Gagal sinkronisasi. HTTP Code: ${response.code()}")
                // For example, an HTTP 500 reply leads to retry with nothing marked, so the whole
                // batch is resent later.
                return@withContext Result.retry()
            }

        } catch (e: Exception) {
            // Database, mapping and network exceptions all end up here and are treated alike as
            // retry.
            Log.e("SyncWorker", "Error saat sinkronisasi: ${e.message}")
            return@withContext Result.retry()
        }
    }
}
