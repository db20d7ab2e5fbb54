/*
 * Sends Sox messages over a DASP session and matches each reply to its request. connect opens the
 * session and starts a receiver coroutine that polls for messages; a message whose reply number
 * has a pending entry in awaitingMsg completes that entry, and any other message goes to dispatch
 * and the callbacks. request renumbers a batch into a pool of reply slots, locks each slot, sends,
 * then blocks until every reply arrives and puts back the caller's numbers. close stops the
 * receiver, closes the session and fails pending replies, while send and request reconnect first
 * if the session is closed.
 */
package com.fenterio.soxproxy

import java.net.InetAddress
import java.util.Hashtable
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min
import kotlin.properties.Delegates
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import sedona.dasp.DaspMessage
import sedona.dasp.DaspSession
import sedona.dasp.DaspSocket
import sedona.sox.Msg

class SoxProxy : CoroutineScope {
    private val MaxReplyNums = 256
    /**
     * The remap in request takes numbers modulo this value, so only slots 0 to 254 of repliesMutex
     * are used.
     */
    private val MaxReplyNumIndex = MaxReplyNums - 1

    /**
     * Read on each launch, so coroutines run under whatever job is current; IO suits the receiver,
     * which blocks in receive.
     */
    override val coroutineContext get() = Dispatchers.IO + job
    private var job = SupervisorJob()

    // Reply number pool math counters
    private var lastReplyNum = 0
    private var onMessage: ((Msg) -> Unit)? = null
    private var onReceiveFileChunk: ((Msg) -> Unit)? = null
    private var onReceiveFileClose: ((Msg) -> Unit)? = null
    private var onProgress: ((u: Unit) -> Unit)? = null

    // connection parameters, set by the constructor
    private var socket: DaspSocket by Delegates.notNull()
    var addr: InetAddress by Delegates.notNull()
    var port: Int by Delegates.notNull()
    var username: String by Delegates.notNull()
    private var password: String by Delegates.notNull()

    /**
     * A slot's mutex is held from registering a request until its reply deferred completes, so a
     * later request reusing that slot waits for the earlier reply.
     */
    internal val repliesMutex = List(MaxReplyNums) { Mutex() }
    /**
     * Keyed by the remapped reply number, not the caller's.
     */
    internal val awaitingMsg = ConcurrentHashMap<Int, CompletableDeferred<Msg>>()

    private var session: DaspSession? = null

    internal var closeCause: String = "never opened"

    /**
     * Set while close runs, so the session listener's call back into close returns at once.
     */
    @Volatile
    internal var closing = false

    private var receiver: Job? = null

    private var log: Logger = LoggerFactory.getLogger("SoxProxy")

    var traceMsg = false


    /**
     * Closed means no session, a session already closed (its cause is copied into closeCause) or a
     * receiver that has stopped.
     */
    fun isClosed(): Boolean {
        if (session == null)
            return true
        if (session != null && session!!.isClosed) {
            closeCause = session!!.closeCause()
            return true
        }
        if (receiver != null && !receiver!!.isActive)
            return true

        return false
    }


    constructor(socket: DaspSocket, addr: InetAddress, port: Int, username: String, password: String) {
        this.socket = socket
        this.addr = addr
        this.port = port
        this.username = username
        this.password = password
    }

    fun getOnMessage(): ((Msg) -> Unit)? {
        return onMessage
    }

    fun setOnMessage(onMessage: ((Msg) -> Unit)?) {
        this.onMessage = onMessage
    }

    fun getOnReceiveFileChunk(): ((Msg) -> Unit)? {
        return onReceiveFileChunk
    }

    fun setOnReceiveFileChunk(onReceiveFileChunk: ((Msg) -> Unit)?) {
        this.onReceiveFileChunk = onReceiveFileChunk
    }

    fun getOnReceiveFileClose(): ((Msg) -> Unit)? {
        return onReceiveFileClose
    }

    fun setOnReceiveFileClose(onReceiveFileClose: ((Msg) -> Unit)?) {
        this.onReceiveFileClose = onReceiveFileClose
    }

    fun getOnProgress(): ((u: Unit) -> Unit)? {
        return onProgress
    }

    fun setOnProgress(onProgress: ((u: Unit) -> Unit)?) {
        this.onProgress = onProgress
    }

    /**
     * Does nothing while the proxy is open.
     */
    fun connect(options: Hashtable<*, *>? = null) {
        if (!isClosed())
            return

        session = socket.connect(addr, port, username, password, options)
        session!!.listener = object : DaspSession.Listener {
            override fun daspSessionClosed(session: DaspSession) {
                closeCause = session.closeCause()
                // A close started by the remote side or the DASP layer also stops the receiver and
                // fails pending requests.
                if (!closing) runBlocking { close() }
            }
        }

        // Replaces the closed-state text while the session is open.
        closeCause = "???"

        receiver = launch {
            while (isActive) {
                try {
                    // Waits at most 1000 ms, so the loop checks for cancellation at least once a
                    // second.
                    var msg = receive(1000)
                    if (msg != null) {
                        if (awaitingMsg.containsKey(msg.replyNum)) {
                            awaitingMsg[msg.replyNum]!!.complete(msg)
                        } else {
                            dispatch(msg)
                        }
                    }
                } catch (e: Exception) {
                    // Errors are only printed if the proxy is neither closing nor closed, and the
                    // loop continues after them.
                    if (!closing && !isClosed())
                        e.printStackTrace()
                }

            }
            log.info("Exiting receiver coroutine")
        }
    }

    fun close() {
        if (closing) return

        closing = true

        // wait on receiver
        try {
            // The receiver is stopped before the session closes.
            runBlocking { receiver?.cancelAndJoin() }
            receiver = null
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // close session
        try {
            session?.close()
            session = null
        } catch (e: Exception) {
            e.printStackTrace()
        }

        session = null
        receiver = null
        // Requests still awaiting a reply fail, so their callers return and their slots unlock.
        awaitingMsg.values.forEach { it.completeExceptionally(Exception("session closed: $closeCause")) }
        closing = false
    }

    /**
     * Reconnects first if the session is closed.
     */
    fun send(buf: Msg) {
        checkOpen()
        if (traceMsg)
            log.debug("--> [send] ${buf.cmd()} #${buf.replyNum} $buf")
        session!!.send(buf.bytes, 0, buf.size)
    }

    fun request(prov: MsgProvider): MsgResponse {
        return SoxMessageModel.createModelMsg(request(prov.toMsg()))
    }


    fun request(req: Msg): Msg {
        return request(listOf(req))[0]
    }

    fun request(req: List<Msg>): List<Msg> {
        checkOpen()

        // A batch of more than 255 requests is split, since each one needs its own reply slot
        // while it waits.
        if (req.size > MaxReplyNumIndex) {
            return chunkRequests(req)
        }

        var requestsSize = req.size
        // The caller's reply numbers, put back on the replies: a slot may be reused before its reply is read.
        val replyNums = req.map { it.replyNum }

        // remap reply numbers
        for (i in 0 until requestsSize) {
            // With lastReplyNum at 254 the request gets slot 254, and the next one gets 255 % 255
            // = 0.
            req[i].setReplyNum((lastReplyNum++) % MaxReplyNumIndex)
        }

        // one pending reply per request
        val res = ArrayList<CompletableDeferred<Msg>>(req.size)
        repeat(req.size) {
            res.add(CompletableDeferred())
        }

        // lock each reply number until its reply arrives, then send
        for (i in 0 until req.size) {
            launch {
                // A negative slot gets no lock or entry, and its deferred is cancelled, so
                // awaiting it throws.
                if (req[i].replyNum >= 0) {
                    val lock = repliesMutex[req[i].replyNum]
                    lock.lock()
                    // Unlocks on any completion, whether a reply, a failed send or close.
                    res[i].invokeOnCompletion { lock.unlock() }
                    awaitingMsg[req[i].replyNum] = res[i]
                } else {
                    res[i].cancel()
                }
                // A failed send fails only its own request and releases its slot.
                try { send(req[i]) } catch (e: Exception) { res[i].completeExceptionally(e) }
            }
        }

        // Blocks the caller until all replies arrive. If any deferred fails, the exception comes
        // out of this call.
        return runBlocking {
            res.mapIndexed { i, it ->
                val m = it.await()
                m.setReplyNum(replyNums[i])
                m
            }
        }
    }


    fun dispatch(msg: Msg) {
        log.debug("Dispatching ${msg.cmd()}")

        // 'z' and 'k' messages go to the file callbacks; every other command goes to onMessage.
        // With no callback set, the message is dropped.
        when (msg.cmd()) {
            'z' -> onReceiveFileClose?.invoke(msg)
            'k' -> onReceiveFileChunk?.invoke(msg)
            else -> onMessage?.invoke(msg)
        }
    }

    fun session(): DaspSession? {
        return session
    }

    fun localId(): Int {
        // -1 when there is no session.
        return session?.id ?: -1
    }

    fun remoteId(): Int {
        return session?.remoteId() ?: -1
    }

    //<editor-fold desc="private fun">
    private fun chunkRequests(req: List<Msg>): List<Msg> {
        val total = req.size
        val res = ArrayList<Msg>()
        var index = 0
        while (index < total) {
            // For 600 requests the batches are 255, 255 and 90, and the replies are joined in
            // request order.
            val end = min(MaxReplyNumIndex, (total - index))
            res.addAll(request(req.subList(index, index + end)))
            index += end
        }
        return res
    }

    internal fun receive(timeout: Long): Msg? {
        var recvMsg: Msg? = null
        // Returns null on timeout or when there is no session.
        var rec: DaspMessage? = session?.receive(timeout)
        if (rec != null) {
            recvMsg = Msg(rec.payload())
            if (traceMsg)
                log.debug("<-- [recv] ${recvMsg.cmd()} #${recvMsg.replyNum} $recvMsg")
        }
        return recvMsg
    }

    private fun checkOpen() {
        if (isClosed())
            connect()
    }
    //</editor-fold>
}
