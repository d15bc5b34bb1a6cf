// Stand-in for a camera library's utilities: atomic cells, checks, futures built by a resolver, and
// the main-thread test.
package util

import android.os.Looper
import atomic.AtomicCell
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import resolvers.TaskResolver

object Atomics {
    fun create(value: Any?) = AtomicCell(value)
}

object Checks {
    fun ensure(message: String, condition: Boolean) = check(condition) { message }
}

object FutureBuilder {
    fun build(resolver: TaskResolver): ListenableFuture<Void?> {
        val future = SettableFuture.create<Void?>()
        resolver.attach(future)
        return future
    }
}

object Threads {
    fun isMainThread() = Looper.getMainLooper().isCurrentThread
}
