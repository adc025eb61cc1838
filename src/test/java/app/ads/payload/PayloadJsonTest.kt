/*
 * Checks that Gson writes the privacy and device payload classes under their own JSON keys. Only
 * fields marked @Expose are written, and, by Gson's default, null fields are left out entirely.
 * Each expected string fixes the keys and their order.
 */
package app.ads.payload

import com.google.gson.GsonBuilder
import org.junit.Assert.assertEquals
import org.junit.Test

class PayloadJsonTest {
    private val gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()

    @Test
    fun privacyPayloadUsesItsJsonKeys() {
        assertEquals("""{"ccpa":{"status":"opted_out"},"gdpr":{"status":"opted_in","source":"publisher",""" +
                """"message_version":"1","timestamp":123},"coppa":{"is_coppa":true}}""",
                gson.toJson(PrivacyRegulations(StatusInfo("opted_out"), ResponseStatus("opted_in", "publisher", "1", 123L), CoppaInfo(true))))
    }

    @Test
    fun devicePayloadsUseTheirKeysAndLeaveOutNulls() {
        val ids = DeviceIds().apply { androidId = "a1" }
        assertEquals("""{"language":"en","volume_level":0.5,"android":{"android_id":"a1"},"extension":{"sd_card_available":false}}""",
                gson.toJson(DeviceInfo(null, "en", null, 0.5, null, null, ids, ExtensionInfo(null, false, null))))
        assertEquals("""{"config_extension":"x","precached_tokens":["t1","t2"]}""",
                gson.toJson(ConfigPayload("x", null, listOf("t1", "t2"), null)))
    }
}
