/*
 * Serializable request whose toMsg builds a 'v' SOX message carrying replyNum, default 0xFF.
 */
package com.fenterio.soxproxy

import kotlinx.serialization.Serializable
import sedona.sox.Msg

@Serializable
@SoxMessage('v')
data class VersionReq(
    val replyNum: Int = 0xFF
) : MsgProvider {
    override fun toMsg(): Msg {
        return MsgProvider.prepareRequest('v', replyNum)
    }
}
