/*
 * Calls SoxProxy.request directly against devices from Rig. The tests check that a request fails
 * instead of waiting forever when its send fails or its session closes, and that a reply reaches
 * its caller by reply number. Every test has a 10 s timeout, so a hang fails it.
 */
package com.fenterio.soxproxy

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.ImplicitReflectionSerializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import sedona.sox.Msg

/** Requests that fail, and reply numbers, on SoxProxy. */
@ImplicitReflectionSerializer
class ProxyTest {
    @Test(timeout = 10_000)
    fun failedSendFailsTheRequest() {
        val proxy = Rig.proxy(Rig.device())
        // longer than one DASP message can carry
        assertTrue(runCatching { proxy.request(RenameReq(compId = 3, newName = "x".repeat(600))) }.isFailure)
    }

    @Test(timeout = 10_000)
    fun closedSessionFailsPendingRequest() {
        // This fake closes the session on the first request and answers nothing, so the pending
        // VersionReq can only end once the close is noticed.
        val proxy = Rig.proxy(Rig.fakeDevice { s, _ -> s.close(); listOf() })
        assertTrue(runCatching { proxy.request(VersionReq()) }.isFailure)
    }

    @Test(timeout = 10_000)
    fun replyKeepsItsNumberWhenItsSlotIsReusedWhilePending() {
        // The device holds its first reply until the next request comes.
        var count = 0
        var held: Msg? = null
        val proxy = Rig.proxy(Rig.fakeDevice { _, req ->
            val reply = Rig.reply('V', req.bytes[1].toInt())
            // The first request's reply is held back; the next request makes the fake send the
            // held reply first and then its own.
            if (count++ == 0) listOf<Msg>().also { held = reply } else listOfNotNull(held, reply).also { held = null }
        })
        val first = GlobalScope.async(Dispatchers.IO) { proxy.request(VersionReq(1).toMsg()) }
        // Gives the first request time to be sent before the others start.
        Thread.sleep(500)
        // 255 requests: the last one takes the first one's slot again
        proxy.request((0 until 255).map { VersionReq(2).toMsg() })
        // The held reply arrives after its slot has been taken again, yet the first caller must
        // still get it, with reply number 1.
        assertEquals(1, runBlocking { first.await() }.bytes[1].toInt())
    }
}
