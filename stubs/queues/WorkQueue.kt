// Stand-in for a library's work queue; the JDK's blocking queue.
package queues

typealias WorkQueue = java.util.concurrent.LinkedBlockingQueue<Runnable>
