// Stand-in for an obfuscated task of the lifecycle library; kind 9 unbinds a camera source's cameras.
package androidx.lifecycle

import provider.LifecycleCameraSource

class e0_2(private val kind: Int, private val target: Any?) : Runnable {
    override fun run() {
        if (kind == 9) (target as LifecycleCameraSource).cameras.clear()
    }
}
