// Stand-in for a data store's states, the store that updates its data, and the collector that
// forwards a stream's values.
package store

import kotlin.coroutines.Continuation
import streams.StreamCollector
import streams.ValueStream

abstract class StoreState(val version: Int)

class DataState(val value: Any?, version: Int) : StoreState(version)

class FailedState(version: Int) : StoreState(version)

class ClosedState : StoreState(Int.MAX_VALUE)

class InitialState private constructor() : StoreState(-1) {
    companion object {
        @JvmField
        val INSTANCE = InitialState()
    }
}

interface ValueStore {
    fun update(transform: (Any?, Any?) -> Any?, continuation: Continuation<Any?>): Any?
    fun getData(): ValueStream
}

class ForwardingCollector(private val collector: StreamCollector, kind: Int) : StreamCollector {
    override fun emit(value: Any?, continuation: Continuation<Any?>) = collector.emit(value, continuation)
}
