/*
 * Turns a property-read request into a Msg by starting it with the 'r' code and reply number, then
 * adding the component and property ids.
 */
package com.fenterio.soxproxy

import kotlinx.serialization.Serializable
import sedona.sox.Msg

@Serializable
@SoxMessage('r')
data class ReadPropReq(val replyNum: Int = 255, val compId: Int, val propId: Int) : MsgProvider {
    override fun toMsg() : Msg {
        val msg = MsgProvider.prepareRequest('r', replyNum)
        // The order matters: the component id goes before the property id, matching ReadPropRes,
        // which reads u2 and then u1.
        msg.u2(compId)
        msg.u1(propId)
        return msg
    }
}
