/*
 * Checks that NamedRunnable renames the current thread, using a format string and its arguments,
 * while execute runs. The old name comes back afterwards, also when execute throws.
 */
package app.threads

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class NamedRunnableTest {
    private val oldName = Thread.currentThread().name

    @Test
    fun runsUnderItsNameAndRestoresTheOldOne() {
        var during = ""
        // "ftp-worker %d (%s)" with 7 and "pool" formats to "ftp-worker 7 (pool)".
        object : NamedRunnable("ftp-worker %d (%s)", 7, "pool") {
            override fun execute() { during = Thread.currentThread().name }
        }.run()
        assertEquals("ftp-worker 7 (pool)", during)
        assertEquals(oldName, Thread.currentThread().name)
    }

    @Test
    fun nameIsRestoredWhenExecuteThrows() {
        val failing = object : NamedRunnable("upload %s", "a.txt") {
            // The exception message carries the thread name seen inside execute.
            override fun execute() = throw IllegalStateException(Thread.currentThread().name)
        }
        assertEquals("upload a.txt", assertThrows(IllegalStateException::class.java) { failing.run() }.message)
        assertEquals(oldName, Thread.currentThread().name)
    }
}
