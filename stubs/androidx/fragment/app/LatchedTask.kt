// Stand-in for two classes that the app's build placed in the fragment library's package: a task
// that opens a latch once run, and the unchecked exception that wraps a cause.
package androidx.fragment.app

import java.util.concurrent.CountDownLatch

class LatchedTask(private val task: Runnable, kind: Int, private val latch: CountDownLatch) : Runnable {
    override fun run() {
        task.run()
        latch.countDown()
    }
}

class UncheckedException(cause: Throwable) : RuntimeException(cause)
