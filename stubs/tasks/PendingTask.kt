// Stand-in for a library's pending task: the JDK's Runnable.
package tasks

typealias PendingTask = Runnable
