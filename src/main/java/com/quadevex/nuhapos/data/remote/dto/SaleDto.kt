/*
 * A sale as the server's sync endpoint takes it.
 */
package com.quadevex.nuhapos.data.remote.dto

/**
 * Holds SaleEntity's fields except syncStatus, and nests its items, which as SaleItemDto carry no
 * saleId of their own.
 */
data class SaleDto(
    val id: String,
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
    val items: List<SaleItemDto>
)
