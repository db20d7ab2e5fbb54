/*
 * Checks three things: version replies come back as JSON carrying what the SoxDevice reports, a
 * wrong password keeps the proxy from opening a session, and StringSoxAdapter's bytes read into a
 * Buf decode to the same text.
 */
package com.fenterio.soxproxy

import kotlinx.serialization.ImplicitReflectionSerializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import sedona.Buf
import java.util.concurrent.TimeUnit

@ImplicitReflectionSerializer
class VersionTest {
    @Test
    fun versionAndMoreComeBackAsJson() {
        val live = Rig.live()
        val v = live.ask("""{"msgType":"v"}""")
        assertEquals("V", v.getString("msgType"))
        val kits = v.getJSONArray("kits")
        // Kit names come in SCHEMA order.
        assertEquals(listOf("sys", "control"), (0 until kits.length()).map { kits.getJSONObject(it).getString("name") })
        val y = live.ask("""{"msgType":"y","replyNum":7}""")
        assertEquals(7, y.getInt("replyNum"))
        // This id is fixed by the device's 'y' answer, which also lists each kit's version and one
        // uptimeMs pair.
        assertEquals("stand-in-device", y.getString("platformId"))
        assertEquals(listOf("1.2.28", "1.2.28"), y.getJSONArray("kitVersions").toList())
        assertEquals("uptimeMs", y.getJSONArray("pairs").getJSONObject(0).getString("first"))
        live.close()
    }

    @Test
    fun wrongPasswordOpensNoSession() {
        val live = Rig.live("&pw=wrong")
        // The proxy closes /live with a reason containing refused, and proxyMap keeps no key
        // holding the wrong password.
        assertTrue(live.closed.get(5, TimeUnit.SECONDS).contains("refused"))
        assertTrue(proxyMap.keys.none { it.contains("wrong") })
    }

    @Test
    fun stringSoxAdapterReadsIntoBuf() {
        val file = StringSoxAdapter("grüße")
        val buf = Buf()
        // Buf.str reads UTF-8 and stops at a 0 byte or at the end of the data, so the whole text
        // comes back even though no 0 byte follows it.
        file.read(0, buf, file.size())
        assertEquals("grüße", buf.str())
    }
}
