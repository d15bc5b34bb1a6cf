// Stand-in for a coroutine library's stream of given values: each goes to the collector in order,
// and a collector that suspends makes the stream pass the suspension marker back.
package transforms

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import streams.StreamCollector
import streams.ValueStream

class SourceStream(private vararg val values: Any?) : ValueStream {
    override fun collect(collector: StreamCollector, continuation: Continuation<Any?>): Any? {
        for (value in values) {
            val result = collector.emit(value, continuation)
            if (result === COROUTINE_SUSPENDED) return result
        }
        return Unit
    }
}
