// Stand-in for a library's worker thread factory: the JDK's ThreadFactory.
package threads

typealias WorkerThreadFactory = java.util.concurrent.ThreadFactory
