// Stand-in for a camera library's resolver of a built future; kind 3 completes a runtime's shutdown.
package resolvers

import com.google.common.util.concurrent.SettableFuture

class TaskResolver(private val kind: Int, target: Any?) {
    fun attach(completer: SettableFuture<Void?>) {
        if (kind == 3) completer.set(null)
    }
}
