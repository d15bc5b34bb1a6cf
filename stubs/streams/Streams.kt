// Stand-in for a coroutine library's streams: a stream and its collector, and a state stream that
// stores Markers.NULL in place of null.
package streams

import kotlin.coroutines.Continuation
import java.util.concurrent.atomic.AtomicReference
import markers.Markers

interface ValueStream {
    fun collect(collector: StreamCollector, continuation: Continuation<Any?>): Any?
}

interface StreamCollector {
    fun emit(value: Any?, continuation: Continuation<Any?>): Any?
}

class MutableStateStream(value: Any?) : AtomicReference<Any?>(value) {
    fun current(): Any? = get().takeUnless { it === Markers.NULL }
}

object StateStreams {
    fun create(value: Any?) = MutableStateStream(value)
}
