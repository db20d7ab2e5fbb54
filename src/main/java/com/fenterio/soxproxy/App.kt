/*
 * Bridges web clients to Sedona SOX devices. A WebSocket at /live relays raw SOX requests and
 * pushes unsolicited messages back, while GET and PUT on file/:uri stream device files down or up.
 * Every endpoint gets its device connection through createOrFindSession, which caches one SoxProxy
 * per distinct query string in proxyMap and removes it when the socket closes or fails. File
 * transfers from all clients run one at a time under filesTransferMutex. A 'V' reply completes the
 * kit list in schemas, and a later 'Y' reply awaits that list to build its answer.
 */
package com.fenterio.soxproxy

import io.javalin.Javalin
import io.javalin.core.JavalinConfig
import io.javalin.websocket.WsCloseContext
import io.javalin.websocket.WsConnectContext
import io.javalin.websocket.WsErrorContext
import io.javalin.websocket.WsHandler
import io.javalin.websocket.WsMessageContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.ImplicitReflectionSerializer
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import sedona.Env
import sedona.dasp.DaspSocket
import sedona.sox.Msg
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.nio.charset.Charset
import java.util.Base64
import java.util.Timer
import java.util.TimerTask
import kotlin.math.ceil
import kotlin.math.min

const val BASE64_ENCODING = "base64"

@ImplicitReflectionSerializer()
class App() {
    /**
     * One DASP socket is shared by every SoxProxy that connectClient creates.
     */
    private val daspSock = DaspSocket.open(-1, null, 14)
    private val server: Javalin
    /**
     * A single lock for all clients, so only one file download or upload runs at any moment.
     */
    private val filesTransferMutex = Mutex()
    /**
     * This is the stall limit for downloads. The watchdog in getFile fails the transfer once this
     * much passes on Env.ticks with no chunk received, and the same value is the watchdog period.
     */
    private val filesTransferTimeout = 20_000L

    val log: Logger = LoggerFactory.getLogger("main")

    init {
        log.error("isWarnEnabled: " + log.isWarnEnabled)
        log.warn("isInfoEnabled: " + log.isInfoEnabled)
        log.info("isDebugEnabled: " + log.isDebugEnabled)
        log.debug("isTraceEnabled: " + log.isTraceEnabled)
        log.trace("isErrorEnabled: " + log.isErrorEnabled)
        // Routes are registered on the server here, but nothing listens until start is called.
        server = Javalin.create { config: JavalinConfig ->
            config.defaultContentType = "application/json"
            config.showJavalinBanner = false
            config.asyncRequestTimeout = 0
            config.enableCorsForAllOrigins()
        }
        server.ws("/live") { ws: WsHandler ->
            ws.onConnect { ctx: WsConnectContext ->
                ctx.session.idleTimeout = Long.MAX_VALUE // Change idle timeout to infinite
                // The same query string reuses the cached proxy, so reconnecting with identical
                // parameters opens no new device connection.
                val client = createOrFindSession(ctx.queryParamMap())
                // Messages the device sends on its own are forwarded to this socket as serialized
                // SOX.
                client.setOnMessage { msg: Msg ->
                    runBlocking {
                        ctx.send(SoxMessageModel.serializeSox(msg))
                    }
                }
            }
            ws.onClose { ctx: WsCloseContext ->
                val proxy = proxyMap[ctx.queryParamMap().toString()]
                proxy?.close()
                proxyMap.remove(ctx.queryParamMap().toString())
                log.info("Closed status: ${ctx.status()}, reason: ${ctx.reason()}")
            }
            ws.onError { ctx: WsErrorContext ->
                log.error(ctx.error().toString())
                val proxy = proxyMap[ctx.queryParamMap().toString()]
                proxy?.close()
                proxyMap.remove(ctx.queryParamMap().toString())
            }

            ws.onMessage { ctx: WsMessageContext ->
                try {
                    // If no proxy exists for this query string, the !! throws and the catch below
                    // logs the failure and cleans up.
                    val proxy = proxyMap[ctx.queryParamMap().toString()]!!
                    val schemaKey = getSchemaKey(proxy)
                    val reply = proxy.request(SoxMessageModel.parseRawData(ctx.message()))
                    // Only version replies get special handling; every other reply goes back as
                    // raw serialized SOX.
                    when (reply.cmd()) {
                        'V' -> {
                            val verRes = VersionRes(reply)
                            // Stores the kit list so that a following 'Y' reply can learn how many
                            // kits there are.
                            schemas[schemaKey]?.complete(verRes.kits)
                            ctx.send(SoxMessageModel.serializeMsg(verRes))
                        }

                        'Y' -> runBlocking {
                            // A 'Y' reply needs the kit count from an earlier 'V' reply for the
                            // same user, host and port. Until that reply arrives, this await
                            // blocks the handler thread.
                            val size = schemas[schemaKey]!!.await().size
                            ctx.send(SoxMessageModel.serializeMsg(VersionMoreRes(reply, size)))
                        }

                        else -> {
                            ctx.send(SoxMessageModel.serializeSox(reply))
                        }
                    }
                } catch (err: Exception) {
                    log.error("Failed to handle message for: ${ctx.message()}: $err\n${err.stackTraceString}");
                    // Any failure drops the proxy, so the next message or connect starts over with
                    // a new connection.
                    val proxy = proxyMap[ctx.queryParamMap().toString()]
                    proxy?.close()
                    proxyMap.remove(ctx.queryParamMap().toString())
                }
            }
        }

        server.get("file/:uri") { ctx ->
            val client = createOrFindSession(ctx.queryParamMap())
            val uri = ctx.pathParam("uri");
            log.debug("Starting download $uri", client.remoteId())
            runBlocking {
                // Tracing is on only for the span of the download and is reset in finally.
                client.traceMsg = true
                try {
                    filesTransferMutex.lock()
                    // Preset so the response stays 404 if getFile fails before the device answers
                    // the open request. The callback below switches it to 200 with a content
                    // length once the size is known.
                    ctx.res.status = 404
                    getFile(uri, client, ctx.res.outputStream) { reply ->
                        log.info(reply.fileSize.toString())
                        if (reply.fileSize > 0) {
                            ctx.res.status = 200
                            ctx.res.setContentLength(reply.fileSize)
                            ctx.res.setHeader("Access-Control-Allow-Origin", "*");
                        } else {
                            ctx.res.status = 404
                        }
                    }
                } catch (err: Exception) {
                    ctx.res.sendError(400, err.toString())
                    log.error("getFile($uri) failed: $err", err);
                } finally {
                    filesTransferMutex.unlock()
                    client.traceMsg = false
                }
            }
            log.warn("Result status for $uri: ${ctx.res.status}")
        }

        server.put("file/:uri") { ctx ->
            val client = createOrFindSession(ctx.queryParamMap())
            val uri = ctx.pathParam("uri");
            log.debug("Starting uploading $uri", client.remoteId())
            runBlocking {
                try {
                    // The header must match exactly. When it does, the body is decoded from base64
                    // text; otherwise the raw bytes are sent.
                    val isBase64 = ctx.header("Content-Transfer-Encoding") == BASE64_ENCODING
                    filesTransferMutex.lock()
                    if (isBase64) {
                        putFile(client, uri, Base64.getDecoder().decode(ctx.body()))
                    } else {
                        putFile(client, uri, ctx.bodyAsBytes())
                    }
                    ctx.res.status = 200
                    ctx.res.setHeader("Access-Control-Allow-Origin", "*");
                } catch (err: Exception) {
                    ctx.res.sendError(400, err.toString())
                    log.error("putFile($uri) failed", err);
                } finally {
                    filesTransferMutex.unlock()
                }
            }
        }
    }

    fun createOrFindSession(params: Map<String, List<String>>): SoxProxy {
        // The key is the map's string form, for example {h=[localhost], u=[admin]}. Missing
        // parameters fall back to the defaults below. Because connectClient runs inside
        // computeIfAbsent, a failed connect stores nothing.
        return proxyMap.computeIfAbsent(params.toString()) { key: String ->
            val host = params["h"]?.first() ?: "localhost"
            val port = params["p"]?.first()?.toInt() ?: 1876
            val user = params["u"]?.first() ?: "admin"
            val pw = params["pw"]?.first() ?: ""
            connectClient(host, port, user, pw)
        }
    }

    fun start() {
        log.debug("Start: ${Thread.currentThread().name}")
        // Listens on port 7070.
        server.start(7070)
    }

    fun stop() {
        server.stop()
    }

    /**
     * Downloads uri from the device into out and returns 200, or 404 after any exception; it
     * always closes out and sends a file close request. The open reply fixes the number of chunk
     * slots. Chunks arriving in any order fill their slot by number, while the loop writes the
     * slots strictly in order. onOpened sees the open reply before any data is written, so a
     * caller can set headers first.
     */
    suspend fun getFile(
        uri: String,
        client: SoxProxy,
        out: OutputStream,
        onOpened: ((FileOpenRes) -> Unit)? = null
    ): Int {

        // This is completed with the slot list only after the open reply arrives; chunk callbacks
        // that run earlier wait on it.
        val chunkQueue = CompletableDeferred<List<CompletableDeferred<ByteArray>>>()
        var lastReceiveTicks = Env.ticks()

        // A proxy still holding a chunk callback is mid-download, so a second download on it is
        // refused before any request is sent.
        if (client.getOnReceiveFileChunk() != null)
            throw Error("busy")

        val t = Timer()

        var isTimeout = false
        try {

            // The first check runs after one second and then every filesTransferTimeout, so a
            // stall is caught at the first check after the limit has passed.
            t.schedule(object : TimerTask() {
                override  fun run() {
                    if (lastReceiveTicks + filesTransferTimeout < Env.ticks()) {
                        isTimeout = true
                        // Fails each chunk still awaited, so the download loop stops waiting.
                        val err = Exception("Timeout file transfer for $uri")
                        // Before the open reply, the whole slot list is failed. After it, every
                        // slot is failed, and slots already filled ignore the error.
                        if (!chunkQueue.completeExceptionally(err)) runBlocking { chunkQueue.await() }.forEach { it.completeExceptionally(err) }
                    }
                }
            }, 1000, filesTransferTimeout)



            // Each chunk is handled in its own coroutine, so the receive callback never blocks
            // while waiting for the slot list.
            client.setOnReceiveFileChunk { msg ->
                GlobalScope.launch {
                    msg.u1()
                    msg.u1()
                    // chunkNum indexes the slot list built from the open reply.
                    val chunkNum = msg.u2()
                    val chunkSize = msg.u2();
                    // Every chunk resets the stall clock that the watchdog reads.
                    lastReceiveTicks = Env.ticks()
                    log.debug("onReceiveFileChunk: #$chunkNum size: $chunkSize")
                    chunkQueue.await()[chunkNum].complete(msg.inputStream.readBytes())
                }

            }
            val reply = client.request(
                FileOpenReq(
                    0, "g", uri, 0,
                    client.session()!!.idealMax()
                )
            )
            lastReceiveTicks = Env.ticks()
            if (reply is ErrorRes) {
                throw RuntimeException(reply.cause)
            } else if (reply !is FileOpenRes) {
                throw RuntimeException(reply.toString())
            }
            // Ceiling division: a fileSize of 1000 with an actualChunkSize of 256 gives 3 full
            // slots plus a remainder of 232, so 4 slots.
            var numSlots = (reply.fileSize / reply.actualChunkSize)
            if (reply.fileSize % reply.actualChunkSize > 0) {
                numSlots++
            }

            val items = ArrayList<CompletableDeferred<ByteArray>>(numSlots)
            repeat(numSlots) {
                items.add(CompletableDeferred())
            }

            chunkQueue.complete(items)
            // Called before any data is written, so the caller can still set the status and
            // headers.
            onOpened?.invoke(reply)

            log.debug("${client.remoteId()} content length of $uri: ${reply.fileSize}, chunks: $numSlots");

            for (idx in 0..(numSlots - 1)) {
                val data = chunkQueue.await()[idx].await();
                // Checked after each await because the watchdog may have failed the slot.
                if (isTimeout) throw Exception("Timeout file transfer for $uri")
                out.write(data)
            }
        } catch (e: Exception) {
            log.error("getFile failed: $e", e.toString(), uri)
            return 404
        } finally {
            // Runs on success and failure alike. Clearing the callback lets the next getFile on
            // this proxy pass the busy check.
            t.cancel()
            t.purge()
            client.setOnReceiveFileChunk(null)
            client.request(FileCloseReq())
            out.flush()
            out.close()
        }
        return 200
    }

    /**
     * Encodes the text in the named charset, UTF-8 by default, and uploads the bytes.
     */
    fun putFile(client: SoxProxy, uri: String, data: String, charset: String = "UTF-8") {
        putFile(client, uri, data.toByteArray(Charset.forName(charset)))
    }

    /**
     * Uploads data as uri. It opens the file for put with its full size, cuts the bytes into
     * chunks of the size the device grants, and sends every chunk without waiting for replies. It
     * throws if the open is refused. The close callback only logs and clears itself.
     */
    fun putFile(client: SoxProxy, uri: String, data: ByteArray) {
        if (client.isClosed()) {
            client.connect()
        }
        client.setOnReceiveFileClose {
            log.info("closing file transfer")
            client.setOnReceiveFileClose(null)
        }

        val inputStream = data.inputStream()
        val reply = client.request(
            FileOpenReq(
                0, "p", uri, data.size,
                client.session()!!.idealMax()
            )
        )
        if (reply is ErrorRes) {
            throw RuntimeException(reply.cause)
        } else if (reply !is FileOpenRes) {
            throw RuntimeException(reply.toString())
        }

        // Same count as in getFile: 1000 bytes in 256-byte chunks gives ceil(3.906) = 4.
        val numChunks = ceil(reply.fileSize / reply.actualChunkSize.toDouble()).toInt()
        var items = ArrayList<Msg>(numChunks)
        for (idx in 0 until numChunks) {
            // The last chunk takes only what remains, for example 1000 - 3 × 256 = 232 bytes.
            val chunkSize = min(reply.actualChunkSize, inputStream.available())
            // Each message carries its chunk index and length ahead of the bytes.
            val msg = MsgProvider.prepareRequest('k')
            msg.u2(idx)
            msg.u2(chunkSize)
            val buff = ByteArray(chunkSize)
            DataInputStream(inputStream).readFully(buff)
            msg.write(buff)
            items.add(msg)
        }
        // Send all items to client
        items.forEach { client.send(it) }
        log.info("Done")
    }

    /**
     * Opens a new SOX connection with these credentials on the shared DASP socket. A fresh
     * kit-list deferred is registered under the schema key before connecting, so the next 'V'
     * reply completes it. This replaces any earlier deferred for the same user, host and port.
     */
    fun connectClient(host: String, port: Int, username: String, pass: String): SoxProxy {
        val client = SoxProxy(this.daspSock, InetAddress.getByName(host), port, username, pass)
        schemas[getSchemaKey(client)] = CompletableDeferred()
        log.info("Connecting  to " + client.addr.hostName + ':' + client.port)
        client.connect()
        log.info("Connected!")
        return client
    }

    /**
     * Identifies a device login as user@host:port, for example admin@localhost:1876. Proxies that
     * differ only in other query parameters share one entry.
     */
    fun getSchemaKey(client: SoxProxy): String {
        return "${client.username}@${client.addr.hostName}:${client.port}"
    }
}
