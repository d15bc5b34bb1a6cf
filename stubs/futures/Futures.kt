// Stand-in for a camera library's future helpers, handing on to Guava's callback and futures.
package futures

import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

typealias FutureListener = FutureCallback<Any?>

object ImmediateFuture {
    val COMPLETED: ListenableFuture<Void?> = Futures.immediateVoidFuture()
}
