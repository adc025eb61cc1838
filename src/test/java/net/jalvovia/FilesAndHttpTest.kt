/*
 * Checks two small types. NameFileFilter accepts a file when its own name equals a given name; its
 * second argument chooses whether case is ignored. HttpException's toString lists status, detail
 * and cause in that order.
 */
package net.jalvovia

import app.files.NameFileFilter
import java.io.IOException
import kotlin.io.path.createTempDirectory
import org.junit.Assert.*
import org.junit.Test

class FilesAndHttpTest {
    @Test
    fun nameFilterAcceptsByOwnNameOptionallyIgnoringCase() {
        val dir = createTempDirectory().toFile()
        val file = dir.resolve("README.txt").apply { createNewFile() }
        dir.resolve("notes.txt").createNewFile()
        // With false, case counts, so readme.txt matches neither README.txt nor notes.txt; with
        // true, only README.txt passes.
        assertEquals(0, dir.listFiles(NameFileFilter("readme.txt", false))!!.size)
        assertEquals(listOf(file), dir.listFiles(NameFileFilter("readme.txt", true))!!.toList())
        // Only the file's own name is compared, so a full path never matches, even ignoring case.
        assertFalse(NameFileFilter(file.path, true).accept(file))
        dir.deleteRecursively()
    }

    @Test
    fun httpExceptionCarriesStatusDetailAndCause() {
        // The one-argument constructor leaves detail and cause null, and both print as null.
        assertEquals("HttpException(404,null,null)", HttpException(404).toString())
        val cause = IOException("reset")
        val e = HttpException(503, "busy", cause)
        assertEquals("HttpException(503,busy,java.io.IOException: reset)", e.toString())
        assertSame(cause, e.cause)
    }
}
