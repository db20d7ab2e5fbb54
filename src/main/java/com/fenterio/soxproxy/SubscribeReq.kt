/*
 * Models a JSON subscribe request and encodes it as a SOX 's' message.
 */
package com.fenterio.soxproxy

import kotlinx.serialization.Serializable
import sedona.sox.Msg

@Serializable
@SoxMessage('s')
data class SubscribeReq(val replyNum: Int = 255, val whatMask: Byte, val compIds: List<Int> = emptyList()) : MsgProvider {

    @ExperimentalUnsignedTypes
    override fun toMsg(): Msg {
        val msg = MsgProvider.prepareRequest('s', replyNum)
        // After the header come the whatMask byte, a one-byte id count, and then each component id
        // as two bytes.
        msg.u1(whatMask.toUByte().toInt())
        msg.u1(compIds.size)
        compIds.forEach{ msg.u2(it) }
        return msg;

    }
}
