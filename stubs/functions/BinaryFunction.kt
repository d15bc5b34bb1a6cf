// Stand-in for a library's function of two arguments: Kotlin's own.
package functions

typealias BinaryFunction = (Any?, Any?) -> Any?
