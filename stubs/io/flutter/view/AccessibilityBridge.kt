// Stand-in for the engine's accessibility bridge over a View: it makes an event for a virtual node
// and sends it through the View's parent.
package io.flutter.view

import android.view.View
import android.view.accessibility.AccessibilityEvent

class AccessibilityBridge(@JvmField val view: View) {
    fun createEvent(virtualId: Int, type: Int): AccessibilityEvent {
        val event = AccessibilityEvent(type)
        event.packageName = view.context.packageName
        event.setSource(view, virtualId)
        return event
    }

    /**
     * Unlike Flutter's bridge, sends even while the accessibility manager is disabled.
     */
    fun sendEvent(event: AccessibilityEvent) {
        view.parent.requestSendAccessibilityEvent(view, event)
    }

    fun sendEvent(virtualId: Int, type: Int) {
        sendEvent(createEvent(virtualId, type))
    }
}
