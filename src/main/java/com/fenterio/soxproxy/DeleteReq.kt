/*
 * Turns a delete request for one component id into a SOX 'd' message carrying the reply number.
 */
package com.fenterio.soxproxy

import kotlinx.serialization.Serializable
import sedona.sox.Msg

@Serializable
@SoxMessage(msgType = 'd')
data class DeleteReq(val replyNum: Int = 0xFF, val compId: Int): MsgProvider {
  override fun toMsg(): Msg {
    val m = MsgProvider.prepareRequest('d', replyNum)
    // The component id follows whatever prepareRequest already wrote into the message.
    m.u2(compId)
    return m
  }
}
