// Stand-in for a coroutine library's block that wraps a transform and applies it.
package wrappers

import kotlin.coroutines.Continuation

class TransformBlock(private val transform: (Any?, Any?) -> Any?, continuation: Continuation<Any?>?, kind: Int) : (Any?, Any?) -> Any? {
    override fun invoke(value: Any?, continuation: Any?) = transform(value, continuation)
}
