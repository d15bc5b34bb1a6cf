// Stand-in for a library's marker of an empty value.
package values

class EmptyValue private constructor() {
    companion object {
        @JvmField
        val INSTANCE = EmptyValue()
    }
}
