// Stand-in for a language runtime's equality check; hands on to Kotlin's ==.
package lang

object Equality {
    fun areEqual(first: Any?, second: Any?) = first == second
}
