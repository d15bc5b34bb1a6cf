// Stand-in for a library's failure helper: reaching a branch that no value should reach throws.
package failures

object Problems {
    fun unreachable() {
        throw NoWhenBranchMatchedException()
    }
}
