/*
 * Tests the offline sales store and its sync. Sales are saved through SaleRepository, into the
 * process database emptied before each test or an in-memory one, and pending sales are read back
 * as a map from sale id to product ids. SyncWorker runs directly against PosServerStub. The cases
 * are marking sales synced, a save cancelled mid-way, a full sync, a rejected or unreachable one,
 * and an empty queue.
 */
package com.quadevex.nuhapos

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.quadevex.nuhapos.data.local.AppDatabase
import com.quadevex.nuhapos.data.local.entity.SaleEntity
import com.quadevex.nuhapos.data.local.entity.SaleItemEntity
import com.quadevex.nuhapos.data.repository.SaleRepository
import com.quadevex.nuhapos.stubs.PosServerStub
import com.quadevex.nuhapos.worker.SyncWorker
import java.util.concurrent.Executors
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SalesSyncTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val repository = SaleRepository(AppDatabase.getDatabase(context).saleDao())
    private var server: PosServerStub? = null

    /**
     * clearAllTables runs on Dispatchers.IO because Room refuses it on the main thread, which the
     * test thread is.
     */
    @Before
    fun emptyTheStore() = runBlocking(Dispatchers.IO) { AppDatabase.getDatabase(context).clearAllTables() }

    @After
    fun stopServer() {
        server?.stop()
    }

    private fun startServer() = PosServerStub().start().also { server = it }

    /**
     * A given job becomes the save's coroutine context so a test can cancel it part way; item ids
     * join sale and product, e.g. S1-P1.
     */
    private fun save(id: String, vararg products: String, into: SaleRepository = repository, job: Job? = null) = runBlocking(job ?: EmptyCoroutineContext) {
        val sale = SaleEntity(id, "co-1", "outlet-1", "cashier-1", "device-1", null, 30000.0, 0.0, 0.0, 30000.0, "CASH", "PAID", 1L)
        into.insertSaleWithItems(sale, products.map { SaleItemEntity("$id-$it", id, it, "Produk $it", 1, 15000.0, 15000.0) })
    }

    /**
     * Mapping each sale id to its product ids lets one assertEquals compare the whole pending
     * store.
     */
    private fun pending(from: SaleRepository = repository) = runBlocking { from.getPendingSales().associate { it.sale.id to it.items.map { item -> item.productId } } }

    private fun runWorker() = runBlocking { TestListenableWorkerBuilder<SyncWorker>(context).build().doWork() }

    @Test
    fun savedSalesStayPendingWithTheirItemsUntilMarkedSynced() {
        save("S1", "P1", "P2")
        save("S2", "P3")
        assertEquals(mapOf("S1" to listOf("P1", "P2"), "S2" to listOf("P3")), pending())

        runBlocking { repository.markSalesAsSynced(listOf("S1")) }
        assertEquals(mapOf("S2" to listOf("P3")), pending())
    }

    @Test
    fun aSaveCancelledBeforeItsItemsKeepsNoSaleWithoutThem() {
        val saving = Job()
        val transactions = Executors.newSingleThreadExecutor()
        var started = 0
        // The transaction executor counts the tasks it gets and cancels the saving job as the
        // second arrives, yet still runs that task.
        val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java)
            .setQueryExecutor(Executors.newSingleThreadExecutor())
            .setTransactionExecutor { if (++started == 2) saving.cancel(); transactions.execute(it) }
            .build()
        val store = SaleRepository(db.saleDao())

        // runCatching swallows the cancellation the save may throw, so the test goes on to check
        // that sale and item were kept together.
        runCatching { save("S1", "P1", into = store, job = saving) }
        assertEquals(mapOf("S1" to listOf("P1")), pending(from = store))
        db.close()
    }

    @Test
    fun workerSendsEveryPendingSaleWithItsItemsAndMarksThemSynced() {
        val server = startServer()
        save("S1", "P1", "P2")
        save("S2", "P3")

        assertEquals(Result.success(), runWorker())
        // Rebuilds the same id-to-products map from the JSON the server received, so it compares
        // with the local form directly.
        val received = server.receivedSales.associate { sale -> sale["id"].asString to sale["items"].asJsonArray.map { it.asJsonObject["productId"].asString } }
        assertEquals(mapOf("S1" to listOf("P1", "P2"), "S2" to listOf("P3")), received)
        assertEquals(emptyMap<String, List<String>>(), pending())
    }

    @Test
    fun rejectedOrUnreachableSyncRetriesWithNothingMarked() {
        startServer()
        save("S1", "P1")
        // Both sales go in one request; when it is turned down, the retry leaves both pending and
        // nothing is marked.
        save("", "P2")

        assertEquals(Result.retry(), runWorker())
        assertEquals(setOf("S1", ""), pending().keys)

        // With the server stopped the request cannot connect, and that failure also ends in retry.
        server?.stop()
        server = null
        assertEquals(Result.retry(), runWorker())
        assertEquals(setOf("S1", ""), pending().keys)
    }

    @Test
    fun emptyQueueSucceedsWithoutARequest() {
        val server = startServer()

        assertEquals(Result.success(), runWorker())
        // requestCount shows that success came without any call to the server.
        assertEquals(0, server.requestCount.get())
    }
}
