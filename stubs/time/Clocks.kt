// Stand-in for a library's clocks; hands on to the JDK's system clock.
package time

import java.time.Clock

object Clocks {
    val SYSTEM: Clock = Clock.systemUTC()
}
