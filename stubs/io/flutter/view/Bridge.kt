// Stand-in for the engine's obfuscated accessibility bridge over View a: it makes an event for a
// virtual node and sends it through the View's parent.
package io.flutter.view

import android.view.View
import android.view.accessibility.AccessibilityEvent

class p_2(@JvmField val a: View) {
    fun e(virtualId: Int, type: Int): AccessibilityEvent {
        val event = AccessibilityEvent(type)
        event.packageName = a.context.packageName
        event.setSource(a, virtualId)
        return event
    }

    fun j(event: AccessibilityEvent) {
        a.parent.requestSendAccessibilityEvent(a, event)
    }

    fun i(virtualId: Int, type: Int) {
        j(e(virtualId, type))
    }
}
