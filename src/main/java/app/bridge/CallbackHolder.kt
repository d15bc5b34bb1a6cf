/*
 * Holds one delegate; reply calls it as a one-argument function, throwing ClassCastException for
 * anything else.
 */
package app.bridge

/**
 * Holds a delegate for a MultiHandler role: an EditText, a channel's handler, or a reply callback
 * that reply hands its value to.
 */
@Suppress("unchecked_cast")
class CallbackHolder(val delegate: Any?) {
    fun reply(value: Any?) {
        (delegate as (Any?) -> Unit)(value)
    }
}
