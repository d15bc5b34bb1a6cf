/*
 * Robolectric tests of MultiHandler as a channel handler. Kind 0 over an accessibility link turns
 * messages into accessibility events, and the MessageBus constructor registers the handler for
 * "flutter/keyboard". Kind 28, and kind 0 over a platform helper, answer method calls. Every reply
 * lands in answers, so a ResultAdapter success shows as [result], an error as [code, message,
 * details] and notImplemented as null.
 */
package app.bridge

import android.content.Context
import android.view.PointerIcon
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.FrameLayout
import channels.MessageBus
import channels.MethodInvocation
import embedding.PlatformHelper
import embedding.ResultAdapter
import io.flutter.view.AccessibilityBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import system.AccessibilityLink

@RunWith(RobolectricTestRunner::class)
class MultiHandlerChannelTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val answers = ArrayList<Any?>()
    /**
     * CallbackHolder.reply calls this lambda, so answers keeps every reply in order, nulls
     * included.
     */
    private val reply = CallbackHolder { value: Any? -> answers += value }

    private fun message(type: String, nodeId: Int? = null, text: String? = null) =
        hashMapOf("type" to type, "nodeId" to nodeId, "data" to hashMapOf("message" to text))

    @Test
    fun accessibilityMessagesSendEventsForTheirNodeAndAreAnsweredNull() {
        shadowOf(context.getSystemService(AccessibilityManager::class.java)).setEnabled(true)
        val events = ArrayList<AccessibilityEvent>()
        // AccessibilityBridge.sendEvent goes through the view's parent, so this override captures
        // every event sent, and returning add's true reports each one as sent.
        val parent = object : FrameLayout(context) {
            override fun requestSendAccessibilityEvent(child: View, event: AccessibilityEvent) = events.add(event)
        }
        val view = View(context).also(parent::addView)
        val handler = MultiHandler(0, AccessibilityLink(PlatformHelper(AccessibilityBridge(view))))
        val messages = listOf(
            message("tap", 7), message("focus", 7), message("longPress", 7), message("announce", text = "hello"),
            message("tooltip", text = "tip"), message("tap"), message("unknown")
        )
        messages.forEach { handler.onMessage(it, reply) }
        // Only the first four messages yield events, typed by Android's constants. Tap gives
        // TYPE_VIEW_CLICKED, focus TYPE_VIEW_FOCUSED, longPress TYPE_VIEW_LONG_CLICKED and
        // announce TYPE_ANNOUNCEMENT.
        assertEquals(listOf(1, 8, 2, 16384), events.map { it.eventType })
        assertEquals(listOf(7, 7, 7), events.take(3).map { AccessibilityNodeInfo.getVirtualDescendantId(it.sourceNodeId) })
        assertEquals("hello", events[3].text.single().toString())
        // All seven messages are still answered, the eventless ones included, and each answer is
        // null.
        assertEquals(List(7) { null }, answers)

        // With no handler in the link nothing is sent, but the message still gets a null answer,
        // which makes eight.
        MultiHandler(0, AccessibilityLink(null)).onMessage(message("tap", 7), reply)
        assertEquals(4, events.size)
        assertEquals(8, answers.size)
    }

    @Test
    fun keyboardChannelRegistersItsHandlerOnTheBus() {
        val bus = MessageBus()
        val handler = MultiHandler(bus)
        // The bus holds a CallbackHolder whose delegate is the handler itself.
        assertSame(handler, bus.handlers["flutter/keyboard"]!!.delegate)
        assertNull(handler.target)
    }

    @Test
    fun localizationAnswersStringResourcesErrorsAndUnknownMethods() {
        val handler = MultiHandler(28, CallbackHolder(PlatformHelper(context)))
        fun call(method: String, arguments: JSONObject) =
            handler.onMethodCall(MethodInvocation(method, arguments), ResultAdapter(reply))
        // The expected answers, in order, are [Cancel] in the default locale, [Annuler] for locale
        // fr, an error list for the missing key and null for the unknown method. The null-delegate
        // handler below adds no answer, so the list stops at four. getIdentifier resolves the
        // "android:" prefix to the framework's package.
        call("Localization.getStringResource", JSONObject().put("key", "android:cancel"))
        call("Localization.getStringResource", JSONObject().put("key", "android:cancel").put("locale", "fr"))
        call("Localization.getStringResource", JSONObject())
        call("Localization.other", JSONObject())
        MultiHandler(28, CallbackHolder(null))
            .onMethodCall(MethodInvocation("Localization.getStringResource", JSONObject()), ResultAdapter(reply))
        assertEquals(listOf(listOf("Cancel"), listOf("Annuler")), answers.take(2))
        assertEquals("error", (answers[2] as List<*>)[0])
        assertEquals(4, answers.size)
        assertNull(answers[3])
    }

    @Test
    fun mouseCursorSetsThePointerIconOrAnswersTheError() {
        val view = View(context)
        val arguments = hashMapOf("kind" to "click")
        MultiHandler(0, PlatformHelper(PlatformHelper(view)))
            .onMethodCall(MethodInvocation("activateSystemCursor", arguments), ResultAdapter(reply))
        assertEquals(PointerIcon.getSystemIcon(context, PointerIcon.TYPE_HAND), view.pointerIcon)
        // A helper over a Context fails its cast to View, so the call is answered with an error
        // list whose details are null.
        MultiHandler(0, PlatformHelper(PlatformHelper(context)))
            .onMethodCall(MethodInvocation("activateSystemCursor", arguments), ResultAdapter(reply))
        assertEquals(listOf(true), answers[0])
        val error = answers[1] as List<*>
        assertEquals("error", error[0])
        assertTrue((error[1] as String).startsWith("Error when setting cursors: "))
        assertNull(error[2])
    }
}
