/*
 * Builds a Sox request tagged 'i' that invokes a component slot, writing the component id, the
 * slot id and the decoded argument bytes in that order.
 */
package com.fenterio.soxproxy

import java.util.Base64

import kotlinx.serialization.Serializable

@Serializable
@SoxMessage(msgType = 'i')
data class InvokeReq
    (
    val replyNum: Int = 255,
    val compId: Int,
    val slotId: Int,
    // base64 encoded
    val argument: String
) : MsgProvider {

    override fun toMsg(): sedona.sox.Msg {
        val msg = MsgProvider.prepareRequest(cmd = 'i', replyNum = replyNum)

        msg.u2(compId)
        msg.u1(slotId)
        // Invalid base64 makes decode throw IllegalArgumentException, so no message is returned.
        msg.write(Base64.getDecoder().decode(argument))

        return msg
    }
}
