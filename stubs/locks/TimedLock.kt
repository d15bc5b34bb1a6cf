// Stand-in for a library's lock that keeps time by a clock.
package locks

import java.time.Clock

class TimedLock(val clock: Clock)
