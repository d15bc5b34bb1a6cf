// Stand-in for a library's registry of listeners; the list itself is its lock.
package registry

class ListenerRegistry {
    val listeners = ArrayList<Any?>()
}
