// Stand-in for the engine's channels: a messenger that keeps one handler per channel name, the
// channel that registers there, and the receivers and method calls that pass through them.
package channels

import app.bridge.CallbackHolder

class MessageBus {
    val handlers = HashMap<String, CallbackHolder>()
}

class DefaultCodec private constructor() {
    companion object {
        @JvmField
        val INSTANCE = DefaultCodec()
    }
}

class CallChannel(private val bus: MessageBus, private val name: String, codec: DefaultCodec, taskQueue: Any?) {
    fun setHandler(handler: CallbackHolder) {
        bus.handlers[name] = handler
    }
}

class MethodInvocation(val method: String, val arguments: Any?)

interface MessageReceiver {
    fun onMessage(message: Any?, reply: CallbackHolder)
}

interface MethodCallReceiver {
    fun onMethodCall(call: MethodInvocation, result: MethodResult)
}

interface MethodResult {
    fun success(result: Any?)
    fun error(code: String, message: String?, details: Any?)
    fun notImplemented()
}
