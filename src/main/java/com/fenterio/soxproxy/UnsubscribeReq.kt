/*
 * Encodes an unsubscribe request: the prepareRequest header, then whatMask, the id count, and each
 * id.
 */
package com.fenterio.soxproxy

import kotlinx.serialization.Serializable
import sedona.sox.Msg

@Serializable
@SoxMessage(msgType = 'u')
data class UnsubscribeReq(
    val replyNum: Int = 0xff,
    val whatMask: Byte,
    val compIds: List<Int> = emptyList()
) : MsgProvider {

    override fun toMsg(): Msg {
        return MsgProvider.prepareRequest('u', replyNum).also { m ->
            m.u1(whatMask.toInt())
            m.u1(compIds.size)
            // Ids are written with u2 in list order; an empty list writes only a zero count.
            compIds.forEach { id ->
                m.u2(id)
            }
        }
    }
}
