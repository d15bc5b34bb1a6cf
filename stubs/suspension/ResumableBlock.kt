// Stand-in for a coroutine library's suspended block: Kotlin's continuation.
package suspension

typealias ResumableBlock = kotlin.coroutines.Continuation<Any?>
