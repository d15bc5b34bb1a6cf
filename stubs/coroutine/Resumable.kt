// Stand-in for a coroutine library's continuation: Kotlin's own.
package coroutine

typealias Resumable = kotlin.coroutines.Continuation<Any?>
