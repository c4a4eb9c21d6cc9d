/*
 * The body of one sync request: every pending sale with its items.
 */
package com.quadevex.nuhapos.data.remote.dto

data class SyncSalesRequest(val sales: List<SaleDto>)
