/*
 * Turns a JSON write request into a Sox 'w' message. MsgProvider.prepareRequest starts it with 'w'
 * and replyNum, then come compId through u2, slotId through u1 and the Base64-decoded value; value
 * text that isn't valid Base64 makes the decoder throw.
 */
package com.fenterio.soxproxy

import java.util.Base64

import kotlinx.serialization.Serializable

import sedona.sox.Msg

@Serializable
@SoxMessage(msgType = 'w')
data class WriteReq(
    val replyNum: Int = 255,
    val compId: Int,
    val slotId: Int,
    // base64 encoded
    val value: String
) : MsgProvider {
    override fun toMsg(): Msg = MsgProvider.prepareRequest('w', replyNum).apply {
        u2(compId)
        u1(slotId)
        // The decoded value bytes follow the slot id with no length prefix.
        write(Base64.getDecoder().decode(value))
    }
}
