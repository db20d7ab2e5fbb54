/*
 * Shared test plumbing. Rig starts the proxy once through main and hands out devices on fresh UDP
 * ports counting up from 18760; a device is either a SoxDevice or a fake whose answers come from a
 * lambda. LiveClient connects to the proxy's /live WebSocket and queues each complete text
 * message, so tests can send JSON and then block for the next answer.
 */
package com.fenterio.soxproxy

import device.SoxDevice
import kotlinx.serialization.ImplicitReflectionSerializer
import org.json.JSONObject
import sedona.dasp.DaspSession
import sedona.dasp.DaspSocket
import sedona.sox.Msg
import java.net.InetAddress
import java.net.URI
import java.nio.file.Files
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/** Starts the proxy as Main does, once for all tests, and a new device stand-in for each test. */
@ImplicitReflectionSerializer
object Rig {
    /**
     * Each device, whether SoxDevice or fake, takes the next port, so no two devices share one
     * during a run.
     */
    private val nextPort = AtomicInteger(18760)

    init {
        // Runs once, when Rig is first used, so every test shares the proxy that main starts.
        main(arrayOf())
    }

    /** A new device stand-in on loopback; its UDP port. */
    fun device(): Int = nextPort.getAndIncrement().also { SoxDevice(it, "admin", "", Files.createTempDirectory("device").toFile()).start() }

    /**
     * query is added after p, as with &pw=wrong in VersionTest.
     */
    fun live(query: String = "") = LiveClient("ws://localhost:7070/live?p=${device()}$query")

    /** A device that sends back, for each request a session receives, what [answer] returns; its UDP port. */
    fun fakeDevice(answer: (DaspSession, Msg) -> List<Msg>): Int = nextPort.getAndIncrement().also { port ->
        val socket = DaspSocket.open(port, null, 0).apply { listen("admin", "") }
        thread(isDaemon = true) {
            // Daemon threads, so these loops never keep the JVM from exiting.
            while (true) socket.accept().let { s ->
                thread(isDaemon = true) {
                    // receive waits at most 1 s, so the loop notices a closed session. Each
                    // answer's messages are sent in list order, and an empty list sends nothing.
                    while (!s.isClosed) s.receive(1000)?.let { m -> answer(s, Msg(m.payload())).forEach { s.send(it.bytes, 0, it.size) } }
                }
            }
        }
    }

    /** A proxy of its own to the device on [port]. */
    fun proxy(port: Int) = SoxProxy(DaspSocket.open(-1, null, 0), InetAddress.getLoopbackAddress(), port, "admin", "")

    /** A reply's header: its command and reply number. */
    fun reply(cmd: Char, replyNum: Int) = Msg().apply { u1(cmd.toInt()); u1(replyNum) }
}

/** A browser's view of /live: each JSON text the proxy sends, in order. */
class LiveClient(url: String) : WebSocket.Listener {
    val messages = LinkedBlockingQueue<String>()
    val closed = CompletableFuture<String>()
    private val text = StringBuilder()
    private val ws: WebSocket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI(url), this).join()

    override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
        // A text may arrive in pieces: they gather in text until last, then go to messages as one
        // string.
        text.append(data)
        if (last) messages.add(text.toString()).also { text.setLength(0) }
        // java.net.http delivers no more frames until asked, so each call asks for the next one.
        webSocket.request(1)
        return null
    }

    override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
        // Holds "status reason", so a test can look for words in the close reason.
        closed.complete("$statusCode $reason")
        return null
    }

    fun send(json: String) {
        ws.sendText(json, true).join()
    }

    fun ask(json: String): JSONObject = send(json).let { next() }

    /**
     * Waits up to seconds for the next queued text and fails the test if none comes.
     */
    fun next(seconds: Long = 5): JSONObject =
        JSONObject(messages.poll(seconds, TimeUnit.SECONDS) ?: throw AssertionError("no message from /live"))

    fun close() {
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join()
    }
}
