/*
 * A sale's line item as the server's sync endpoint takes it.
 */
package com.quadevex.nuhapos.data.remote.dto

data class SaleItemDto(
    val id: String,
    val productId: String,
    val productName: String,
    val qty: Int,
    val unitPrice: Double,
    val subtotal: Double
)
