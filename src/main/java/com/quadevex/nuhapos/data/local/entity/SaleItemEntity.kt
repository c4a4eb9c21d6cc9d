/*
 * One line item of a sale, kept under the id of its sale.
 */
package com.quadevex.nuhapos.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "sale_items", indices = [Index("saleId")])
data class SaleItemEntity(
    @PrimaryKey val id: String,
    val saleId: String,
    val productId: String,
    val productName: String,
    val qty: Int,
    val unitPrice: Double,
    val subtotal: Double
)
