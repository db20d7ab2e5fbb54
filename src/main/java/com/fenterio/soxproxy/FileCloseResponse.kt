/*
 * Builds a 'Z' message from replyNum via prepareRequest, whereas FileCloseRes wraps an existing
 * Msg.
 */
package com.fenterio.soxproxy

import kotlinx.serialization.Serializable
import sedona.sox.Msg

@Serializable
@SoxMessage('Z')
data class FileCloseResponse(val replyNum:Int = 255): MsgProvider {
    override fun toMsg(): Msg {
        return MsgProvider.prepareRequest('Z',replyNum)
    }
}
