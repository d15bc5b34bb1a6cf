// Stand-in for a coroutine library's suspension marker; hands on to Kotlin's.
package intrinsics

object CoroutineMarker {
    val COROUTINE_SUSPENDED: Any get() = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
}
