// Stand-in for a task that the app's build placed in the lifecycle library's package; kind 9
// unbinds a camera source's cameras.
package androidx.lifecycle

import provider.LifecycleCameraSource

class UnbindTask(private val kind: Int, private val target: Any?) : Runnable {
    override fun run() {
        if (kind == 9) (target as LifecycleCameraSource).cameras.clear()
    }
}
