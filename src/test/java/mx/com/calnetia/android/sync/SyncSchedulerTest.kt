/*
 * Runs SyncScheduler against WorkManager's test instance and a ShopServer on port 8787. It signs
 * in and bootstraps through the app's container, then queues a client created offline. It then
 * checks three things: the periodic work is enqueued, the immediate work runs a sync that delivers
 * the client to the server and drops its queue entry, and cancelling leaves the periodic work
 * cancelled.
 */
package mx.com.calnetia.android.sync

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import mx.com.calnetia.android.GuendaApplication
import mx.com.calnetia.stub.ShopServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SyncSchedulerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var server: ShopServer

    @Before
    fun setUp() {
        server = ShopServer(8787).start()
        // The synchronous executor runs each worker on the thread that triggers it, but work with
        // constraints still waits until the test driver marks them met.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Lists the state of every work item under the unique name, blocking on the future until
     * WorkManager answers.
     */
    private fun states(name: String) = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().map { it.state }

    @Test
    fun periodicAndImmediateWorkIsScheduledRunsASyncAndIsCancelled() = runBlocking {
        val container = (context as GuendaApplication).container
        container.sessionStore.clearSession()
        // getOrThrow makes a failed login or bootstrap fail the test at once, before anything is
        // scheduled.
        container.syncRepository.bootstrap(container.authRepository.login("ana@tienda.mx", "secreto123").getOrThrow()).getOrThrow()
        // The client is created locally first, so the sync has a queued operation to push.
        val client = container.posRepository.createClient(1, "Cliente de fondo", "", "").getOrThrow()

        SyncScheduler.schedulePeriodic(context)
        assertEquals(listOf(WorkInfo.State.ENQUEUED), states(SyncScheduler.PERIODIC_WORK))

        SyncScheduler.requestNow(context)
        val request = WorkManager.getInstance(context).getWorkInfosForUniqueWork(SyncScheduler.IMMEDIATE_WORK).get().single()
        // Without this the immediate request would stay ENQUEUED, since its constraints are never
        // met in the test instance.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(request.id)
        // The loop runs up to 100 rounds of 50 ms, about 5 s in all. Once the work has succeeded,
        // the remaining rounds do nothing; otherwise the main looper is idled so callbacks posted
        // to it can run.
        repeat(100) {
            if (states(SyncScheduler.IMMEDIATE_WORK) != listOf(WorkInfo.State.SUCCEEDED)) {
                ShadowLooper.idleMainLooper()
                Thread.sleep(50)
            }
        }
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), states(SyncScheduler.IMMEDIATE_WORK))
        assertTrue(server.clients.values.any { it.name == "Cliente de fondo" })
        // null means the push removed the queued operation kept under the client's offline id.
        assertEquals(null, container.database.syncOperations().get(client.offlineId))

        SyncScheduler.cancel(context)
        assertEquals(listOf(WorkInfo.State.CANCELLED), states(SyncScheduler.PERIODIC_WORK))
    }
}
