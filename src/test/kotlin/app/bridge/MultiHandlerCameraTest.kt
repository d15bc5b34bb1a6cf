/*
 * Robolectric tests of MultiHandler's camera behaviour, judged by its effects on shared fixtures.
 * A failing kind 10 handler shuts a LifecycleCameraSource and its runtime down, and kinds 20 and
 * 21 close an image or a reader only on failure. Kind 0 forwards an image plane's getters, and the
 * three-value constructor acts as a FrameGeometry. Every shutdown case goes through shutDown and
 * differs only in the runtime and the state passed to it.
 */
package app.bridge

import android.graphics.PixelFormat
import android.graphics.Rect
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.SettableFuture
import imaging.CameraRuntime
import imaging.FrameGeometry
import imaging.RuntimeState
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import observers.ObserverEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import provider.LifecycleCameraSource

@RunWith(RobolectricTestRunner::class)
class MultiHandlerCameraTest {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * JUnit makes a fresh instance for each test, so every test starts with an unreleased executor
     * and an UNINITIALIZED runtime.
     */
    private val runtime = CameraRuntime(Executors.newSingleThreadExecutor(), handler)
    private val source = LifecycleCameraSource()

    /**
     * Gives the source one camera with its info, a pending init future and the runtime in the
     * given state. It then fails a kind 10 handler over the source and returns whatever the source
     * holds in shutdownFuture afterwards. A null runtime leaves cameraX null and sets no state.
     */
    private fun shutDown(state: RuntimeState, runtime: CameraRuntime? = this.runtime) = source.run {
        configure(runtime, null)
        initFuture = SettableFuture.create()
        cameras.add("back")
        cameraInfos["back"] = "info"
        runtime?.state = state
        MultiHandler(10, this).onFailure(Exception())
        shutdownFuture
    }

    @Test
    fun cameraShutdownDropsTheSourceObserversReleasesTheRuntimeAndResetsTheSource() {
        val first = ObserverEntry("A")
        val second = ObserverEntry("B")
        // The source-owned entries sit between the others, so the expected [first, second] also
        // proves that the remaining order survives the removal.
        runtime.observerHub.observers.addAll(listOf(first, ObserverEntry(source), second, ObserverEntry(source)))
        var retried = false
        // The test expects shutdown to drop work posted under this token, so idling past its 10 ms
        // due time still leaves retried false.
        handler.postAtTime({ retried = true }, "retry_token", SystemClock.uptimeMillis() + 10)
        val future = shutDown(RuntimeState.INITIALIZED)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertFalse(retried)
        assertEquals(listOf(first, second), runtime.observerHub.observers)
        assertEquals(RuntimeState.SHUTDOWN, runtime.state)
        assertTrue(runtime.executor.isShutdown)
        // Shutdown from INITIALIZED must hand back the runtime's own future, already done, not the
        // shared immediate one.
        assertNotSame(Futures.immediateVoidFuture(), future)
        assertSame(runtime.shutdownFuture, future)
        assertTrue(future.isDone)
        assertNull(source.initFuture)
        assertTrue(source.cameras.isEmpty() && source.cameraInfos.isEmpty())
        assertNull(source.cameraX)
    }

    @Test
    fun cameraShutdownFollowsTheRuntimeState() {
        // Each call re-applies its state to the same runtime. UNINITIALIZED returns the immediate
        // future and still marks the runtime SHUTDOWN, without stopping its executor. assertSame
        // works here because Guava returns one shared instance from immediateVoidFuture.
        assertSame(Futures.immediateVoidFuture(), shutDown(RuntimeState.UNINITIALIZED))
        assertEquals(RuntimeState.SHUTDOWN, runtime.state)
        assertFalse(runtime.executor.isShutdown)
        // A distinct stored future shows that an already SHUTDOWN runtime returns its existing
        // future rather than a new one.
        val stored = SettableFuture.create<Void?>()
        runtime.shutdownFuture = stored
        assertSame(stored, shutDown(RuntimeState.SHUTDOWN))
        assertSame(Futures.immediateVoidFuture(), shutDown(RuntimeState.SHUTDOWN, null))
        val error = assertThrows(IllegalStateException::class.java) { shutDown(RuntimeState.INITIALIZING) }
        assertEquals("CameraX could not be shutdown when it is initializing.", error.message)
    }

    @Test
    fun cameraShutdownOffTheMainThreadWaitsForTheMainThreadTask() {
        val worker = thread { shutDown(RuntimeState.INITIALIZED) }
        // The worker waits on a main-thread task, so the loop keeps idling until the worker ends.
        // A single idle could run before that task is posted and leave the worker waiting forever.
        while (worker.isAlive) shadowOf(Looper.getMainLooper()).idle()
        assertTrue(source.cameras.isEmpty())
        assertNull(source.cameraX)
    }

    @Test
    fun imageReleaseClosesTheImageOrReaderOnFailureOnly() {
        val reader = ImageReader.newInstance(4, 2, PixelFormat.RGBA_8888, 2)
        // Drawing and posting one canvas frame queues a single image in the reader, so the next
        // acquire has something to return.
        reader.surface.run { unlockCanvasAndPost(lockCanvas(null)) }
        val image = reader.acquireNextImage()
        MultiHandler(20, image).onSuccess(null)
        MultiHandler(21, reader).onSuccess(null)
        assertEquals(1L, image.timestamp)
        // Null here means the reader is still open with nothing queued; once the reader is closed,
        // the same call throws instead.
        assertNull(reader.acquireNextImage())
        MultiHandler(20, image).onFailure(Exception())
        MultiHandler(21, reader).onFailure(Exception())
        assertThrows(IllegalStateException::class.java) { image.timestamp }
        assertThrows(IllegalStateException::class.java) { reader.acquireNextImage() }
    }

    @Test
    fun planeAccessReadsTheTargetPlane() {
        val buffer = ByteBuffer.allocate(8)
        val plane = MultiHandler(0, object : Image.Plane() {
            override fun getRowStride() = 4
            override fun getPixelStride() = 2
            override fun getBuffer() = buffer
        })
        assertEquals(4, plane.getRowStride())
        assertEquals(2, plane.getPixelStride())
        assertSame(buffer, plane.getBuffer())
    }

    @Test
    fun frameGeometryEqualsHashesAndPrintsAsItsValue() {
        val size = Size(640, 480)
        val rect = Rect(0, 0, 640, 480)
        // The three-value constructor must match a FrameGeometry of the same size, rect and third
        // value in equals, hashCode and toString; only this direction of equals is checked.
        val geometry = MultiHandler(size, rect, 90)
        val value = FrameGeometry(size, rect, 90)
        assertTrue(geometry.equals(value))
        assertFalse(geometry.equals(FrameGeometry(size, Rect(0, 0, 320, 240), 90)))
        assertEquals(value.hashCode(), geometry.hashCode())
        assertEquals(value.toString(), geometry.toString())
    }
}
