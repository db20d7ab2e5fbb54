/*
 * Builds an outgoing 'c' request for one component by id, where a one-character code picks which
 * part of that component to read.
 */
package com.fenterio.soxproxy

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import sedona.sox.Msg

@Serializable
@SoxMessage('c')
data class ReadCompRequest(
    @Transient val type: String = "?",
    val replyNum: Int = 0xff,
    val compId: Int,
    val what: Char
) : MsgProvider {
    override fun toMsg(): Msg {
        val msg = MsgProvider.prepareRequest('c', replyNum)
        // Writes the component id as two bytes, then the code's character value as one byte.
        msg.u2(compId)
        msg.u1(what.toInt())
        return msg
    }
}
