// Stand-in for a coroutine library's block that wraps a transform and applies it.
package wrappers

import functions.BinaryFunction
import suspension.ResumableBlock

class TransformBlock(private val transform: BinaryFunction, continuation: ResumableBlock?, kind: Int) : BinaryFunction {
    override fun invoke(value: Any?, continuation: Any?) = transform(value, continuation)
}
