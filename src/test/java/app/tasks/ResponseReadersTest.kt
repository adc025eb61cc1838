/*
 * Checks that ResourceJsonReader parses an OkHttp response body into a Gson JSON object and closes
 * the body. Bad JSON raises JsonSyntaxException, and ResourceCloser returns null after closing the
 * body.
 */
package app.tasks

import com.google.gson.JsonSyntaxException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.buffer
import org.junit.Assert.*
import org.junit.Test

class ResponseReadersTest {
    private var closed = false

    /**
     * Wraps the text in a forwarding source so that closing the body sets closed.
     */
    private fun body(text: String) = object : ForwardingSource(Buffer().writeUtf8(text)) {
        override fun close() = super.close().also { closed = true }
    }.buffer().asResponseBody("application/json".toMediaType())

    @Test
    fun readerParsesTheBodyAndClosesIt() {
        val json = ResourceJsonReader().apply(body("""{"status":"ok","n":3}"""))
        assertEquals("ok", json["status"].asString)
        assertEquals(3, json["n"].asInt)
        assertTrue(closed)
    }

    @Test
    fun badJsonThrowsAndTheCloserCloses() {
        assertThrows(JsonSyntaxException::class.java) { ResourceJsonReader().apply(body("""{"status":""")) }
        // Reset, because the failed parse above may already have set the flag.
        closed = false
        assertNull(ResourceCloser().apply(body("{}")))
        assertTrue(closed)
    }
}
