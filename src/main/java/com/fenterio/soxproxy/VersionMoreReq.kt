/*
 * Builds a Sox request message tagged 'y', with the reply number defaulting to 0xff.
 */
package com.fenterio.soxproxy

import kotlinx.serialization.Serializable
import sedona.sox.Msg

@Serializable
@SoxMessage('y')
data class VersionMoreReq(
    val replyNum: Int = 0xff
) : MsgProvider {
    override fun toMsg(): Msg {
        return MsgProvider.prepareRequest('y', replyNum)
    }
}
