// Stand-in for a library's empty result; hands on to Kotlin's Unit.
package core

object Empty {
    val INSTANCE: Unit get() = Unit
}
