/*
 * Robolectric tests of MultiHandler as a stream forwarder, a value store, a versioned state store,
 * a listener remover, a session marker and a worker pool, plus the default target that each kind
 * builds. continuation is a no-op that is only passed along as an argument. collector records
 * every emitted value and answers each one with a fixed result, which lets a test make collection
 * suspend.
 */
package app.bridge

import android.widget.EditText
import android.widget.TextView
import atomic.AtomicCell
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import locks.TimedLock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import registry.ListenerRegistry
import session.Registration
import session.SessionRequest
import session.SessionState
import store.ClosedState
import store.DataState
import store.FailedState
import store.InitialState
import store.StoreState
import store.ValueStore
import streams.MutableStateStream
import streams.StateStreams
import streams.StreamCollector
import streams.ValueStream
import time.Clocks
import transforms.SourceStream
import values.EmptyValue
import widgets.TextViewHelper

@RunWith(RobolectricTestRunner::class)
class MultiHandlerStoreTest {
    private val continuation = Continuation<Any?>(EmptyCoroutineContext) {}

    private fun collector(answer: Any?, seen: MutableList<Any?> = ArrayList()) = object : StreamCollector {
        override fun emit(value: Any?, continuation: Continuation<Any?>): Any? = answer.also { seen += value }
    }

    @Test
    fun collectionHandsEachValueOnOrPassesTheSuspensionBack() {
        val seen = ArrayList<Any?>()
        // All three values reach the collector in order, and a collection that runs to its end
        // returns Unit.
        assertSame(Unit, MultiHandler(0, SourceStream(1, 2, 3)).collect(collector(Unit, seen), continuation))
        assertEquals(listOf(1, 2, 3), seen)
        // A collector answering COROUTINE_SUSPENDED stops SourceStream after one value, and the
        // handler must pass that marker back unchanged.
        val suspended = MultiHandler(0, SourceStream(1)).collect(collector(COROUTINE_SUSPENDED), continuation)
        assertSame(COROUTINE_SUSPENDED, suspended)
    }

    @Test
    fun successRunsTheTaskExceptForImageAndCameraKinds() {
        val runs = AtomicInteger()
        // Of kinds 0, 10, 20 and 21, only kind 0 runs the Runnable on success.
        listOf(0, 10, 20, 21).forEach { MultiHandler(it, Runnable { runs.incrementAndGet() }).onSuccess(null) }
        assertEquals(1, runs.get())
    }

    @Test
    fun storeForwardingAppliesTheTransformAndReadsTheData() {
        val data = SourceStream()
        val store = object : ValueStore {
            var value: Any? = 1
            override fun update(transform: (Any?, Any?) -> Any?, continuation: Continuation<Any?>) =
                transform(value, continuation).also { value = it }
            override fun getData(): ValueStream = data
        }
        val handler = MultiHandler(0, store)
        // The transform reaches the store's update, which applies it to 1 and keeps the result, so
        // both the returned value and store.value become 2.
        assertEquals(2, handler.update({ value, _ -> value as Int + 1 }, continuation))
        assertEquals(2, store.value)
        assertSame(data, handler.getData())
    }

    @Test
    fun stateStoreReplacesStatesByItsRules() {
        val handler = MultiHandler(3)
        assertSame(InitialState.INSTANCE, handler.getState())
        // InitialState at version -1 gives way to data a at version 3, while b at the same version
        // is refused and c at version 4 wins. A FailedState gives way even to older data, and a
        // ClosedState refuses everything. A StoreState subclass the handler does not know ends in
        // NoWhenBranchMatchedException.
        val first = DataState("a", 3)
        handler.addState(first)
        handler.addState(DataState("b", 3))
        assertSame(first, handler.getState())
        val newer = DataState("c", 4)
        handler.addState(newer)
        assertSame(newer, handler.getState())
        // Assigning target directly sets the current state without going through addState's rules.
        handler.target = StateStreams.create(FailedState(9))
        handler.addState(first)
        assertSame(first, handler.getState())
        val closed = ClosedState()
        handler.target = StateStreams.create(closed)
        handler.addState(newer)
        assertSame(closed, handler.getState())
        handler.target = StateStreams.create(object : StoreState(0) {})
        assertThrows(NoWhenBranchMatchedException::class.java) { handler.addState(newer) }
    }

    @Test
    fun listenerRemovalKeepsRetainedRegistrations() {
        val retained = Registration(true)
        val plain = Registration(false)
        val registry = ListenerRegistry()
        registry.listeners.addAll(listOf(retained, plain))
        MultiHandler(0, registry).run {
            removeListener(retained)
            removeListener(plain)
        }
        assertEquals(listOf(retained), registry.listeners)
    }

    @Test
    fun sessionMarkTurnsPendingIntoCreatedAndRefusesCreating() {
        // The SessionRequest constructor makes a kind 5 handler whose target is an AtomicCell
        // starting at PENDING. markCreated moves the cell to CREATED, and from CREATING the test
        // expects a NullPointerException.
        val session = MultiHandler(SessionRequest())
        val cell = session.target as AtomicCell
        assertEquals(5, session.kind)
        assertSame(SessionState.PENDING, cell.value)
        session.markCreated()
        assertSame(SessionState.CREATED, cell.value)
        cell.value = SessionState.CREATING
        assertThrows(NullPointerException::class.java) { session.markCreated() }
    }

    @Test
    fun workerPoolRunsTasksOnThreadsOfItsFactory() {
        // The pool takes its threads from the given factory, so a submitted task sees the name
        // "worker". Shutting the pool down lets that thread end.
        val pool = MultiHandler(ThreadFactory { Thread(it, "worker") }).target as ExecutorService
        assertEquals("worker", pool.submit(Callable { Thread.currentThread().name }).get())
        pool.shutdown()
    }

    @Test
    fun defaultTargetsFollowTheKind() {
        @Suppress("unchecked_cast")
        val map = MultiHandler(15).target as MutableMap<Int, String>
        map[1] = "a"
        map[2] = "b"
        // Reading key 1 moves it behind key 2, so kind 15's map keeps access order rather than
        // insertion order.
        map[1]
        assertEquals(listOf(2, 1), map.keys.toList())
        assertEquals(0, (MultiHandler(1).target as AtomicInteger).get())
        assertSame(InitialState.INSTANCE, (MultiHandler(3).target as MutableStateStream).current())
        assertSame(Clocks.SYSTEM, (MultiHandler(6).target as TimedLock).clock)
        assertTrue(MultiHandler(17).target is LinkedHashSet<*>)
        assertTrue(MultiHandler(9).target is LinkedBlockingQueue<*>)
        assertSame(EmptyValue.INSTANCE, MultiHandler(99).target)
    }

    @Test
    fun textHelpersHoldTheirView() {
        val editText = EditText(RuntimeEnvironment.getApplication())
        val textView = TextView(RuntimeEnvironment.getApplication())
        // Although EditText is a TextView, it gets kind 24 and a CallbackHolder, while the plain
        // TextView gets kind 25 and a TextViewHelper.
        val editing = MultiHandler(editText)
        val showing = MultiHandler(textView)
        assertEquals(24, editing.kind)
        assertSame(editText, (editing.target as CallbackHolder).delegate)
        assertEquals(25, showing.kind)
        assertSame(textView, (showing.target as TextViewHelper).textView)
    }
}
