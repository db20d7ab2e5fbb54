/*
 * Builds a Sox link request: the 'l' header from prepareRequest, then op, then source component
 * and slot, then target component and slot.
 */
package com.fenterio.soxproxy

import kotlinx.serialization.Serializable
import sedona.sox.Msg

@Serializable
@SoxMessage('l')
data class LinkReq(
    val replyNum: Int = 255,
    val op: Char,
    val fromCompId: Int,
    val fromSlotId: Int,
    val toCompId: Int,
    val toSlotId: Int

) : MsgProvider {
    override fun toMsg(): Msg {
        return MsgProvider.prepareRequest('l', replyNum).also {

            // Component ids are written as two bytes and slot ids as one byte.
            it.u1(op.toInt())
            it.u2(fromCompId)
            it.u1(fromSlotId)
            it.u2(toCompId)
            it.u1(toSlotId)

        }
    }
}
