// Stand-in for a coroutine library's stream of given values: each goes to the collector in order,
// and a collector that suspends makes the stream pass the suspension marker back.
package transforms

import core.Empty
import coroutine.Resumable
import intrinsics.CoroutineMarker
import streams.StreamCollector
import streams.ValueStream

class SourceStream(private vararg val values: Any?) : ValueStream {
    override fun collect(collector: StreamCollector, continuation: Resumable): Any? {
        for (value in values) {
            val result = collector.emit(value, continuation)
            if (result === CoroutineMarker.COROUTINE_SUSPENDED) return result
        }
        return Empty.INSTANCE
    }
}
