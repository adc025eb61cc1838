/*
 * Tests the protobuf message ItemList on fixed hex input. It covers parsing, byte-exact
 * re-serialisation that keeps an unknown field, appending repeated items on merge, built messages
 * and their item lists staying unchanged, and the partial message carried by the error for
 * truncated input.
 */
package app.items

import com.google.protobuf.InvalidProtocolBufferException
import org.junit.Assert.*
import org.junit.Test

class ItemListTest {
    /**
     * Each pair of hex digits becomes one byte.
     */
    private fun bytes(hex: String) = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /** Two items (the second with field 2 = 150), then an unknown field 3 = 7. */
    private val input = bytes("0A000A031096011807")

    @Test
    fun parsesReadsSerialisesAndMerges() {
        val list = ItemList.parser.parseFrom(input)
        assertEquals(2, list.itemsCount)
        assertArrayEquals(bytes("109601"), list.itemsList[1].toByteArray())
        // Serialising gives back the input exactly, unknown field included.
        assertArrayEquals(input, list.toByteArray())
        val merged = ItemList.newBuilder(list).mergeFrom(input).build()
        // Merging appends the repeated items, so 2 + 2 = 4.
        assertEquals(4, merged.itemsCount)
        assertArrayEquals(bytes("0A000A031096010A000A0310960118071807"), merged.toByteArray())
    }

    @Test
    fun messagesStayUnchangedAndTruncatedInputFails() {
        val list = ItemList.parser.parseFrom(input)
        assertThrows(UnsupportedOperationException::class.java) { (list.itemsList as MutableList<Item>).clear() }
        val builder = ItemList.newBuilder(list)
        val built = builder.build()
        // A builder can be merged into after build, and the message it already built keeps its two
        // items.
        builder.mergeFrom(list)
        assertEquals(2, built.itemsCount)
        assertEquals(4, builder.build().itemsCount)
        // An empty message serialises to no bytes.
        assertEquals(0, ItemList.getDefaultInstance().toByteArray().size)
        val e = assertThrows(InvalidProtocolBufferException::class.java) { ItemList.parser.parseFrom(input.copyOf(5)) }
        // Cut to five bytes, the input still holds one whole item, which the exception's
        // unfinished message carries.
        assertEquals(1, (e.unfinishedMessage as ItemList).itemsCount)
    }
}
