// Stand-in for an atomics library's cell: a volatile value changed through a field updater.
package atomic

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

class AtomicCell(@Volatile @JvmField var value: Any?) {
    companion object {
        @JvmField
        val UPDATER: AtomicReferenceFieldUpdater<AtomicCell, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(AtomicCell::class.java, Any::class.java, "value")
    }
}
