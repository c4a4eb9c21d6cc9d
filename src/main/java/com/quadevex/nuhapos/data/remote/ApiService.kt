/*
 * The POS server's API that the app calls.
 */
package com.quadevex.nuhapos.data.remote

import com.quadevex.nuhapos.data.remote.dto.SyncSalesRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface ApiService {

    @POST("api/sales/sync")
    suspend fun syncSales(@Body request: SyncSalesRequest): Response<Unit>
}
