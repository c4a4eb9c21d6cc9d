/*
 * Writes a sale with its items in one transaction, reads the sales still PENDING with their items, and sets the sync
 * status of sales by id. Every value is bound as a query parameter.
 */
package com.quadevex.nuhapos.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.quadevex.nuhapos.data.local.entity.SaleEntity
import com.quadevex.nuhapos.data.local.entity.SaleItemEntity
import com.quadevex.nuhapos.data.local.entity.SaleWithItems

@Dao
abstract class SaleDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertSale(sale: SaleEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertSaleItems(items: List<SaleItemEntity>)

    @Transaction
    open suspend fun insertSaleWithItems(sale: SaleEntity, items: List<SaleItemEntity>) {
        insertSale(sale)
        insertSaleItems(items)
    }

    suspend fun getPendingSales(): List<SaleWithItems> = getSalesBySyncStatus("PENDING")

    @Transaction
    @Query("SELECT * FROM sales WHERE syncStatus = :syncStatus")
    abstract suspend fun getSalesBySyncStatus(syncStatus: String): List<SaleWithItems>

    @Query("UPDATE sales SET syncStatus = :status WHERE id IN (:ids)")
    abstract suspend fun updateSyncStatus(ids: List<String>, status: String)
}
