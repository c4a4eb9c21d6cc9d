/*
 * A sale kept on the device until the background sync has sent it: syncStatus starts PENDING and
 * becomes SYNCED once the server has taken it.
 */
package com.quadevex.nuhapos.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sales")
data class SaleEntity(
    @PrimaryKey val id: String,
    val companyId: String,
    val outletId: String,
    val cashierId: String,
    val deviceId: String,
    val customerName: String?,
    val subtotal: Double,
    val discountAmount: Double,
    val taxAmount: Double,
    val grandTotal: Double,
    val paymentMethod: String,
    val status: String,
    val createdAt: Long,
    val syncStatus: String = "PENDING"
)
