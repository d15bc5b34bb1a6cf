// Stand-in for two obfuscated classes of the fragment library: a task that opens a latch once run,
// and the unchecked exception that wraps a cause.
package androidx.fragment.app

import java.util.concurrent.CountDownLatch

class f_2(private val task: Runnable, kind: Int, private val latch: CountDownLatch) : Runnable {
    override fun run() {
        task.run()
        latch.countDown()
    }
}

class x_2(cause: Throwable) : RuntimeException(cause)
