// Stand-in for a coroutine library's streams: a stream and its collector, and a state stream that
// stores Markers.NULL in place of null.
package streams

import coroutine.Resumable
import java.util.concurrent.atomic.AtomicReference
import markers.Markers

interface ValueStream {
    fun collect(collector: StreamCollector, continuation: Resumable): Any?
}

interface StreamCollector {
    fun emit(value: Any?, continuation: Resumable): Any?
}

class MutableStateStream(value: Any?) : AtomicReference<Any?>(value) {
    fun current(): Any? = get().takeUnless { it === Markers.NULL }
}

object StateStreams {
    fun create(value: Any?) = MutableStateStream(value)
}
