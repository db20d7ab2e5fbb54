/*
 * Serializes a rename request into a Sox message whose payload is the component id followed by its
 * new name.
 */
package com.fenterio.soxproxy

import kotlinx.serialization.Serializable
import sedona.sox.Msg

/**
 * The payload for a Sox Rename request ('n').
 */
@Serializable
@SoxMessage(msgType = 'n')
data class RenameReq(
    val replyNum: Int = 0xFF,
    val compId: Int,
    val newName: String
) : MsgProvider {
    override fun toMsg(): Msg {
        val m = MsgProvider.prepareRequest('n', replyNum)
        // Write order fixes the payload layout, so the id must precede the name.
        m.u2(compId)
        m.str(newName)
        return m
    }
}
