// Stand-in for a coroutine library's marker that a state stream stores in place of null.
package markers

object Markers {
    val NULL = Any()
}
