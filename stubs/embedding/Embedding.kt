// Stand-in for the engine's embedding: a platform helper over a View or a Context, and the adapter
// that answers a method call through a reply as [result], [code, message, details], or null when the
// method is not implemented.
package embedding

import android.content.Context
import android.content.res.Configuration
import android.view.PointerIcon
import android.view.View
import app.bridge.CallbackHolder
import channels.MethodResult
import java.util.Locale

class PlatformHelper(val target: Any?) {
    fun activateSystemCursor(kind: String?) {
        val view = target as View
        view.pointerIcon = PointerIcon.getSystemIcon(view.context, CURSORS[kind] ?: PointerIcon.TYPE_ARROW)
    }

    // The string resource named key, read in locale when one is given; null when there is none.
    fun getStringResource(key: String, locale: String?): String? {
        var context = target as Context
        if (locale != null) {
            val config = Configuration(context.resources.configuration)
            config.setLocale(Locale.forLanguageTag(locale))
            context = context.createConfigurationContext(config)
        }
        val id = context.resources.getIdentifier(key, "string", context.packageName)
        return if (id == 0) null else context.getString(id)
    }

    companion object {
        private val CURSORS = mapOf(
            "basic" to PointerIcon.TYPE_ARROW,
            "click" to PointerIcon.TYPE_HAND,
            "text" to PointerIcon.TYPE_TEXT,
            "forbidden" to PointerIcon.TYPE_NO_DROP,
            "grab" to PointerIcon.TYPE_GRAB,
            "grabbing" to PointerIcon.TYPE_GRABBING,
            "help" to PointerIcon.TYPE_HELP,
            "move" to PointerIcon.TYPE_ALL_SCROLL,
            "none" to PointerIcon.TYPE_NULL,
            "precise" to PointerIcon.TYPE_CROSSHAIR,
            "wait" to PointerIcon.TYPE_WAIT
        )
    }
}

class ResultAdapter(private val reply: CallbackHolder) : MethodResult {
    override fun success(result: Any?) = reply.reply(listOf(result))

    override fun error(code: String, message: String?, details: Any?) = reply.reply(listOf(code, message, details))

    override fun notImplemented() = reply.reply(null)
}
