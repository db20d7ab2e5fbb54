/*
 * Checks file transfer through the proxy's HTTP /file endpoint on port 7070, whose p parameter
 * picks the device's UDP port: a PUT uploads the body, and a GET returns the file or an error
 * status. The device is a SoxDevice from Rig.device, or, for the timing cases, a fake built by
 * slowDevice that answers every Sox request itself. A test may also reach the same device over
 * /live, as the rename case does.
 */
package com.fenterio.soxproxy

import kotlinx.serialization.ImplicitReflectionSerializer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64
import kotlin.random.Random

@ImplicitReflectionSerializer
class FileTest {
    private val port = Rig.device()
    private val http = HttpClient.newHttpClient()

    /**
     * port defaults to this test's device but can point at a fake from slowDevice.
     */
    private fun request(name: String, port: Int = this.port) = HttpRequest.newBuilder(URI("http://localhost:7070/file/$name?p=$port"))

    private fun put(name: String, body: ByteArray, base64: Boolean = false): Int {
        val req = request(name).PUT(HttpRequest.BodyPublishers.ofByteArray(body))
        // This header marks the body as Base64; base64UploadReadBack shows that the device then
        // holds the decoded bytes.
        if (base64) req.header("Content-Transfer-Encoding", BASE64_ENCODING)
        return http.send(req.build(), HttpResponse.BodyHandlers.discarding()).statusCode()
    }

    private fun get(name: String, port: Int = this.port) = http.send(request(name, port).build(), HttpResponse.BodyHandlers.ofByteArray())

    /** A device whose 2-chunk file answers its open after [openDelay] ms, then sends [chunks] of its chunks. */
    private fun slowDevice(openDelay: Long, chunks: Int) = Rig.fakeDevice { _, req ->
        val cmd = req.u1().toChar()
        val reply = Rig.reply(cmd.toUpperCase(), req.u1())
        // Requests other than a file open get only a header reply, with their own reply number.
        if (cmd != 'f') return@fakeDevice listOf(reply)
        Thread.sleep(openDelay)
        // The open reply claims 200 bytes in chunks of 100. Then chunks numbered from 0 follow,
        // each made of 100 bytes of its own number and sent with reply number 0xFF; with chunks =
        // 1 only half the file ever arrives.
        listOf(reply.apply { i4(200); u2(100); str("") }) +
            (0 until chunks).map { n -> Rig.reply('k', 0xFF).apply { u2(n); u2(100); write(ByteArray(100) { n.toByte() }) } }
    }

    @Test
    fun uploadThenDownloadSeveralChunks() {
        // Random(1) gives the same 3000 bytes on every run, more than one chunk carries, so both
        // directions need several chunks.
        val data = Random(1).nextBytes(3000)
        assertEquals(200, put("a.bin", data))
        val res = get("a.bin")
        assertEquals(200, res.statusCode())
        assertArrayEquals(data, res.body())
    }

    @Test
    fun slowOpenStillDownloads() {
        // The open reply comes 1.5 s late, yet both 100-byte chunks must still arrive, 200 bytes
        // in all.
        val res = get("slow.bin", slowDevice(1500, 2))
        assertEquals(200, res.statusCode())
        assertEquals(200, res.body().size)
    }

    @Test(timeout = 60_000)
    fun stalledDownloadEnds() {
        // Only one of the two chunks arrives, so the full 200 bytes must never come back. Either a
        // failed call (null) or a shorter body passes, and the timeout fails the test if the call
        // hangs.
        assertNotEquals(200, runCatching { get("stalled.bin", slowDevice(0, 1)).body().size }.getOrNull())
    }

    @Test
    fun fileOpenKeepsItsReplyNumber() {
        // Sent straight through a SoxProxy of its own, the file open's answer must carry the reply
        // number 5 it was sent with.
        assertEquals(5, Rig.proxy(port).request(FileOpenReq(5, "g", "nope.txt", 0, 256)).replyNum)
    }

    @Test
    fun base64UploadReadBack() {
        // Non-ASCII text checks that the Base64 body is decoded and its UTF-8 bytes are stored
        // unchanged.
        assertEquals(200, put("t.txt", Base64.getEncoder().encode("grüße".toByteArray()), base64 = true))
        assertEquals("grüße", String(get("t.txt").body()))
    }

    @Test
    fun missingFileIs404() {
        // The device answers '!' for a file it doesn't have, and the proxy answers that GET with
        // 404.
        assertEquals(404, get("nope.txt").statusCode())
    }

    @Test
    fun renameOnLiveThenDownload() {
        put("old.txt", "moved".toByteArray())
        val live = LiveClient("ws://localhost:7070/live?p=$port")
        // 'b' renames the file in the device's folder, so the new name downloads and the old one
        // is gone.
        assertEquals("B", live.ask("""{"msgType":"b","from":"old.txt","to":"new.txt"}""").getString("msgType"))
        assertEquals("moved", String(get("new.txt").body()))
        assertEquals(404, get("old.txt").statusCode())
        live.close()
    }
}
