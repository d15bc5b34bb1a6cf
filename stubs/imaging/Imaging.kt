// Stand-in for a camera library's runtime, its init states, a frame's geometry and access to an image
// plane.
package imaging

import android.graphics.Rect
import android.os.Handler
import android.util.Size
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import observers.ObserverEntry

enum class RuntimeState { UNINITIALIZED, INITIALIZING, INITIALIZING_ERROR, INITIALIZED, SHUTDOWN }

class CameraRuntime(val executor: ExecutorService, val handler: Handler) {
    class ObserverHub {
        val observers = ArrayList<ObserverEntry>()
    }

    val observerHub = ObserverHub()
    val lock = Any()
    var state = RuntimeState.UNINITIALIZED
    var shutdownFuture: ListenableFuture<Void?> = Futures.immediateVoidFuture()

    companion object {
        fun release(executor: ExecutorService) {
            executor.shutdown()
        }
    }
}

data class FrameGeometry(val size: Size, val rect: Rect, val i: Int)

interface PlaneAccess {
    fun getRowStride(): Int
    fun getPixelStride(): Int
    fun getBuffer(): ByteBuffer
}
