package com.fenterio.soxproxy

import kotlinx.serialization.Serializable
import sedona.sox.Msg

/**
 * The payload for a Sox Reorder request ('o').
 */
@Serializable
@SoxMessage(msgType = 'o')
data class ReorderReq(
    val replyNum: Int = 0xFF,
    val compId: Int,
    val childrenIds: List<Int>
) : MsgProvider {
    override fun toMsg(): Msg {
        val m = MsgProvider.prepareRequest('o', replyNum)
        m.u2(compId)
        m.u1(childrenIds.size) // u1 for count
        // Child ids follow the count in list order; an empty list writes only a zero count.
        for (id in childrenIds) {
            m.u2(id)
        }
        return m
    }
}
