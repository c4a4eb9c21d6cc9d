/*
 * Wraps SaleDao so callers can save a sale with its line items, read the sales still waiting to be
 * synced, and flag synced sales by id.
 */
package com.quadevex.nuhapos.data.repository

import com.quadevex.nuhapos.data.local.dao.SaleDao
import com.quadevex.nuhapos.data.local.entity.SaleEntity
import com.quadevex.nuhapos.data.local.entity.SaleItemEntity
import com.quadevex.nuhapos.data.local.entity.SaleWithItems

class SaleRepository(private val saleDao: SaleDao) {

    // Simpan Transaksi
    suspend fun insertSaleWithItems(sale: SaleEntity, items: List<SaleItemEntity>) {
        // The sale header and its items are written in one transaction, or not at all.
        saleDao.insertSaleWithItems(sale, items)
    }

    // Ambil data yang belum sinkron
    suspend fun getPendingSales(): List<SaleWithItems> {
        return saleDao.getPendingSales()
    }

    // Tandai data sudah sukses dibackup
    suspend fun markSalesAsSynced(ids: List<String>) {
        // Always writes the literal status "SYNCED" for every id in the list.
        saleDao.updateSyncStatus(ids, "SYNCED")
    }
}
