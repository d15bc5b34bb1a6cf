/*
 * Dispatches on an integer kind to decide how to use one untyped target, and implements several
 * unrelated interfaces by casting that target to whatever the current kind expects. Constructors
 * pick the kind and build or receive the target, and defaultTarget in the companion supplies one
 * when only a kind is given. Incoming work takes different paths depending on the interface:
 * accessibility messages go to an accessibility bridge, method calls are answered for localization
 * or cursor requests, future callbacks run a Runnable or tear down camera and image resources, and
 * state updates go through a compare-and-set loop. A caller must only use the methods that match
 * the kind it built, because every cast of target throws ClassCastException for any other kind.
 */
package app.bridge

import android.graphics.Rect
import android.media.Image
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Size
import android.view.accessibility.AccessibilityEvent
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.LatchedTask
import androidx.fragment.app.UncheckedException
import androidx.lifecycle.UnbindTask

import atomic.AtomicCell

import channels.CallChannel
import channels.DefaultCodec
import channels.MessageBus
import channels.MessageReceiver
import channels.MethodCallReceiver
import channels.MethodInvocation
import channels.MethodResult

import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures

import embedding.PlatformHelper

import imaging.CameraRuntime
import imaging.FrameGeometry
import imaging.PlaneAccess
import imaging.RuntimeState

import io.flutter.view.AccessibilityBridge

import java.nio.ByteBuffer
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

import locks.TimedLock

import markers.Markers

import org.json.JSONException
import org.json.JSONObject

import provider.LifecycleCameraSource

import queues.WorkQueue

import registry.ListenerRegistry

import resolvers.TaskResolver

import session.Registration
import session.SessionRequest
import session.SessionState

import store.ClosedState
import store.DataState
import store.FailedState
import store.ForwardingCollector
import store.InitialState
import store.StoreState
import store.ValueStore

import streams.MutableStateStream
import streams.StateStreams
import streams.StreamCollector
import streams.ValueStream

import system.AccessibilityLink

import time.Clocks

import transforms.SourceStream

import util.Atomics
import util.Checks
import util.FutureBuilder
import util.Threads

import values.EmptyValue

import widgets.TextViewHelper

import wrappers.TransformBlock

/**
 * The kind chooses behaviour in onSuccess, onFailure, onMethodCall, equals, hashCode and toString,
 * while the other methods ignore it and cast target directly; target is a var so the thread-pool
 * constructor can replace the initial null.
 */
class MultiHandler(val kind: Int, var target: Any?) : ValueStream, FutureCallback<Any?>, ValueStore, PlaneAccess, MessageReceiver, MethodCallReceiver {
    /**
     * Kind 5 holds an atomic cell created at SessionState.PENDING, which markCreated later swaps.
     */
    constructor(request: SessionRequest) : this(5, Atomics.create(SessionState.PENDING))

    /**
     * Kind 14 holds a cached pool with no core threads, no practical upper bound and a 60 second
     * idle timeout; the SynchronousQueue stores nothing, so each submitted task is handed to an
     * idle thread or a new thread is created for it.
     */
    constructor(threadFactory: ThreadFactory) : this(14, null) {
        target = ThreadPoolExecutor(
            0, Integer.MAX_VALUE,
            60L, TimeUnit.SECONDS,
            SynchronousQueue<Runnable>(),
            threadFactory
        )
    }

    constructor(editText: EditText) : this(24, CallbackHolder(editText))
    constructor(textView: TextView) : this(25, TextViewHelper(textView))

    /**
     * Kind 22 wraps a FrameGeometry, and equals, hashCode and toString delegate to it so the
     * wrapper compares and prints as the geometry.
     */
    constructor(size: Size, rect: Rect, i: Int) : this(22, FrameGeometry(size, rect, i))
    /**
     * A kind passed alone takes its target from defaultTarget, so MultiHandler(1) holds
     * AtomicInteger(0) and an unmapped kind holds EmptyValue.INSTANCE.
     */
    constructor(kind: Int) : this(kind, defaultTarget(kind))

    private fun handleError(e: Throwable) {}

    // Registers a handler on the keyboard channel; the target stays unset.
    constructor(messenger: MessageBus) : this(27, null) {
        CallChannel(
            messenger,
            "flutter/keyboard",
            DefaultCodec.INSTANCE, null
        ).setHandler(CallbackHolder(this))
    }

    /**
     * Target must be an AccessibilityLink; with no handler the message is answered with null at
     * once, and otherwise the "type" key picks an action and the same null reply follows,
     * including for unknown types.
     */
    override fun onMessage(message: Any?, reply: CallbackHolder) {
        val link = target as AccessibilityLink
        if (link.handler == null) {
            reply.reply(null)
            return
        }
        val map = message as HashMap<*, *>
        val type = map["type"] as String
        val data = map["data"] as HashMap<*, *>?
        when (type) {
            "tooltip" -> {
                // Uses data!!, so a tooltip or announce message without a "data" map throws
                // instead of replying.
                val text = data!!["message"] as String?
                if (text != null) {
                    val bridge = (link.handler as PlatformHelper).target as AccessibilityBridge
                    // The tooltip is sent as a window-state-changed event only below API 28; on
                    // API 28 and later this branch sends nothing.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        val event = bridge.createEvent(0, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
                        event.text.add(text)
                        bridge.sendEvent(event)
                    }
                }
            }
            "announce" -> {
                val text = data!!["message"] as String?
                if (text != null) {
                    val helper = link.handler as PlatformHelper
                    // From API 36 a warning is logged first, but the announcement is still made
                    // through the bridge's view.
                    if (Build.VERSION.SDK_INT >= 36) {
                        Log.w(
                            "AccessibilityBridge",
                            "Using AnnounceSemanticsEvent for accessibility is deprecated on Android. Migrate to using semantic properties for a more robust and accessible user experience.\nFlutter: If you are unsure why you are seeing this bug, it might be because you are using a widget that calls this method. See https://github.com/flutter/flutter/issues/165510 for more details.\nAndroid documentation: https://developer.android.com/reference/android/view/View#announceForAccessibility(java.lang.CharSequence)"
                        )
                    }
                    (helper.target as AccessibilityBridge).view.announceForAccessibility(text)
                }
            }
            "tap" -> {
                // Tap, focus and long-press read nodeId from the top-level map, not from "data",
                // and a missing id skips the event.
                val nodeId = map["nodeId"] as Int?
                if (nodeId != null) {
                    ((link.handler as PlatformHelper).target as AccessibilityBridge).sendEvent(nodeId, AccessibilityEvent.TYPE_VIEW_CLICKED)
                }
            }
            "focus" -> {
                val nodeId = map["nodeId"] as Int?
                if (nodeId != null) {
                    ((link.handler as PlatformHelper).target as AccessibilityBridge).sendEvent(nodeId, AccessibilityEvent.TYPE_VIEW_FOCUSED)
                }
            }
            "longPress" -> {
                val nodeId = map["nodeId"] as Int?
                if (nodeId != null) {
                    ((link.handler as PlatformHelper).target as AccessibilityBridge).sendEvent(nodeId, AccessibilityEvent.TYPE_VIEW_LONG_CLICKED)
                }
            }
            else -> {}
        }
        reply.reply(null)
    }

    /**
     * Wraps the collector in a ForwardingCollector and collects from the source stream;
     * COROUTINE_SUSPENDED is passed up so the caller suspends, and any other result is replaced by
     * Unit.
     */
    override fun collect(collector: StreamCollector, continuation: Continuation<Any?>): Any? {
        val result = (target as SourceStream).collect(ForwardingCollector(collector, 0), continuation)
        if (result === COROUTINE_SUSPENDED) {
            return result
        }
        return Unit
    }

    /**
     * Kinds 10, 20 and 21 act only on failure; every other kind runs its Runnable on success.
     */
    override fun onSuccess(result: Any?) {
        when (kind) {
            10 -> return
            20 -> return
            21 -> return
            else -> (target as Runnable).run()
        }
    }

    /**
     * Wraps the transform in a TransformBlock and hands it to the target store; the store's return
     * value, including a suspension marker, goes back unchanged.
     */
    override fun update(transform: (Any?, Any?) -> Any?, continuation: Continuation<Any?>): Any? {
        return (target as ValueStore).update(
            TransformBlock(
                transform,
                null,
                0
            ), continuation
        )
    }

    override fun getData(): ValueStream {
        return (target as ValueStore).getData()
    }

    /**
     * The plane accessors read straight from an Image.Plane target and suit only a handler built
     * around a plane.
     */
    override fun getRowStride(): Int {
        return (target as Image.Plane).rowStride
    }

    override fun getPixelStride(): Int {
        return (target as Image.Plane).pixelStride
    }

    override fun getBuffer(): ByteBuffer = (target as Image.Plane).buffer

    override fun equals(other: Any?): Boolean {
        return when (kind) {
            22 -> (target as FrameGeometry).equals(other)
            else -> super.equals(other)
        }
    }

    override fun hashCode(): Int {
        return when (kind) {
            22 -> (target as FrameGeometry).hashCode()
            else -> super.hashCode()
        }
    }

    override fun toString(): String {
        return when (kind) {
            22 -> (target as FrameGeometry).toString()
            else -> super.toString()
        }
    }

    /**
     * Reads the current value of the state stream; with kind 3 it starts as InitialState.INSTANCE.
     */
    fun getState(): StoreState {
        return (target as MutableStateStream).current() as StoreState
    }

    suspend fun resume() {
        throw NullPointerException()
    }

    // Replaces the current state unless it is already failed or holds a newer version.
    fun addState(state: StoreState) {
        // In each pass the new value is derived from the value just read: an initial or failed
        // state is replaced by the incoming state, a data state only by one with a strictly higher
        // version, a closed state is kept, and any other non-null state type throws. For example,
        // current data version 4 with incoming version 5 stores the incoming state, while incoming
        // version 4 or 3 writes the current state back.
        val stateStream = target as MutableStateStream
        var current: Any?
        var next: Any?
        do {
            current = stateStream.current()
            val currentState = current as StoreState?
            next = currentState
            if (next !is FailedState && next != InitialState.INSTANCE) {
                if (next !is DataState) {
                    if (next !is ClosedState) {
                        throw NoWhenBranchMatchedException()
                    }
                } else if (state.version > currentState!!.version) {
                    next = state
                }
            } else {
                next = state
            }
            if (current == null) {
                current = Markers.NULL
            }
            if (next == null) {
                next = Markers.NULL
            }
        } while (!stateStream.compareAndSet(current, next))
    }

    /**
     * Retained registrations are left in place; removal synchronizes on the listener collection
     * itself so it is serialized with any other code that locks that collection.
     */
    fun removeListener(registration: Registration) {
        if (registration.retained) return
        val registry = target as ListenerRegistry
        synchronized(registry.listeners) {
            registry.listeners.remove(registration)
        }
    }

    /**
     * getAndSet stores CREATED and returns the previous state in one atomic step, so the check
     * below sees exactly the value it replaced.
     */
    fun markCreated() {
        val state = AtomicCell.UPDATER.getAndSet(
            target as AtomicCell, SessionState.CREATED
        )
        if (state == SessionState.CREATING)
            throw NullPointerException()
    }

    /**
     * Kind 28 serves only Localization.getStringResource and sends notImplemented for other
     * methods; with a null delegate no result is sent. Other kinds handle only
     * activateSystemCursor and send nothing for other methods or when the helper's target is null.
     */
    override fun onMethodCall(call: MethodInvocation, result: MethodResult) {
        when (kind) {
            28 -> {
                val holder = target as CallbackHolder
                if (holder.delegate != null) {
                    val method = call.method
                    if (method != "Localization.getStringResource") {
                        result.notImplemented()
                    } else {
                        val arguments = call.arguments as JSONObject
                        try {
                            val key = arguments.getString("key")
                            // Locale is optional and passed as null when absent; a missing "key"
                            // raises JSONException and becomes an "error" result.
                            val localeStr =
                                if (arguments.has("locale")) arguments.getString("locale") else null
                            val value = (holder.delegate as PlatformHelper).getStringResource(key, localeStr)
                            result.success(value)
                        } catch (exception: JSONException) {
                            result.error("error", exception.message, null)
                        }
                    }
                }
                return
            }
            else -> {
                val helper = target as PlatformHelper
                if (helper.target != null) {
                    val method = call.method
                    try {
                        if (method == "activateSystemCursor") {
                            val cursorKind = (call.arguments as HashMap<*, *>)["kind"] as String?
                            try {
                                (helper.target as PlatformHelper).activateSystemCursor(cursorKind)
                            } catch (ex: Exception) {
                                // Failures from the cursor call itself are reported as cursor
                                // errors, and the return keeps success from also being sent;
                                // failures while reading arguments reach the outer catch as an
                                // unhandled error.
                                result.error(
                                    "error", "Error when setting cursors: " + ex.message, null
                                )
                                return
                            }
                            result.success(true)
                        }
                    } catch (ex: Exception) {
                        result.error("error", "Unhandled error: " + ex.message, null)
                    }
                }
                return
            }
        }
    }

    /**
     * Kind 10 tears down a camera source: it unbinds on the main thread, removes the source's
     * observers from the runtime, shuts the runtime down and resets the source. Kinds 20 and 21
     * close an Image or ImageReader, and other kinds do nothing.
     */
    override fun onFailure(error: Throwable) {
        when (kind) {
            10 -> {
                val source = target as LifecycleCameraSource
                val task = UnbindTask(9, source)
                // The task runs inline when already on the main thread; otherwise it is posted there
                // and this thread blocks until the latch opens.
                if (Threads.isMainThread()) {
                    task.run()
                } else {
                    // The latch is handed to the posted task; waiting longer than 30000 ms throws
                    // IllegalStateException, and an interrupt is rethrown wrapped in
                    // UncheckedException.
                    val latch = CountDownLatch(1)
                    // Handler.post returns false when the message cannot be queued, and ensure
                    // turns that into a failure instead of waiting on a latch that would never
                    // open.
                    Checks.ensure(
                        "Unable to post to main thread",
                        Handler(Looper.getMainLooper()).post(LatchedTask(task, 23, latch))
                    )
                    try {
                        if (!latch.await(30000L, TimeUnit.MILLISECONDS)) {
                            throw IllegalStateException("Timeout to wait main thread execution")
                        }
                    } catch (interrupted: InterruptedException) {
                        throw UncheckedException(interrupted)
                    }
                }
                val runtime = source.cameraX
                val future = if (runtime != null) {
                    // Drop every observer entry owned by this source, compacting the list in place.
                    val observers = runtime.observerHub.observers
                    // Trace for [A(this source), B, C(this source), D]: A is skipped, B is moved
                    // to slot 0, C is skipped, D is moved to slot 1, and index ends at kept = 2.
                    // The trailing slots 3 and 2 are then removed, leaving [B, D]. An empty list
                    // leaves index at 0 and removes nothing.
                    val last = observers.size - 1
                    var index = 0
                    if (last >= 0) {
                        var kept = 0
                        while (true) {
                            val entry = observers.get(index)
                            if (entry.owner != source) {
                                if (kept != index) {
                                    observers.set(kept, entry)
                                }
                                kept++
                            }
                            if (index == last) {
                                index = kept
                                break
                            }
                            index++
                        }
                    }
                    // Removing from the end backwards avoids shifting the elements that remain.
                    if (index < observers.size) {
                        var position = observers.size - 1
                        if (index <= position) {
                            while (true) {
                                observers.removeAt(position)
                                if (position == index) {
                                    break
                                }
                                position--
                            }
                        }
                    }
                    // Under the runtime lock, queued messages tagged "retry_token" are dropped
                    // first. Ordinal 0 moves straight to SHUTDOWN with a completed future, ordinal
                    // 1 throws, ordinals 2 and 3 set SHUTDOWN, release the executor and build a
                    // new shutdown future, and any higher ordinal returns the stored
                    // shutdownFuture.
                    synchronized(runtime.lock) {
                        runtime.handler.removeCallbacksAndMessages("retry_token")
                        val ordinal = runtime.state.ordinal
                        if (ordinal != 0) {
                            if (ordinal == 1) {
                                throw IllegalStateException("CameraX could not be shutdown when it is initializing.")
                            }
                            if (ordinal == 2 || ordinal == 3) {
                                runtime.state = RuntimeState.SHUTDOWN
                                CameraRuntime.release(runtime.executor)
                                runtime.shutdownFuture = FutureBuilder.build(TaskResolver(3, runtime))
                            }
                            runtime.shutdownFuture
                        } else {
                            runtime.state = RuntimeState.SHUTDOWN
                            Futures.immediateVoidFuture()
                        }
                    }
                } else {
                    Futures.immediateVoidFuture()
                }
                // The init future, shutdown future and camera collections are reset together under
                // the source lock, so code holding that lock sees them all updated at once.
                synchronized(source.lock) {
                    source.initFuture = null
                    source.shutdownFuture = future
                    source.cameras.clear()
                    source.cameraInfos.clear()
                }
                source.configure(null, null)
                return
            }
            20 -> {
                (target as Image).close()
                return
            }
            21 -> {
                (target as ImageReader).close()
                return
            }
            else -> return
        }
    }

    companion object {
        /**
         * Used only by the kind-only constructor; every kind not listed here gets
         * EmptyValue.INSTANCE.
         */
        private fun defaultTarget(kind: Int): Any {
            return when (kind) {
                // accessOrder true makes iteration follow access order, least recently accessed
                // first, starting at capacity 0 with load factor 0.75.
                15 -> LinkedHashMap<Any?, Any?>(
                    0,
                    0.75f,
                    true)
                1 -> AtomicInteger(0)
                // Starts at InitialState.INSTANCE, which addState replaces with any incoming
                // state.
                3 -> StateStreams.create(InitialState.INSTANCE)
                6 -> TimedLock(Clocks.SYSTEM)
                17 -> LinkedHashSet<Any?>()
                9 -> WorkQueue()

                else -> EmptyValue.INSTANCE
            }
        }
    }

}
