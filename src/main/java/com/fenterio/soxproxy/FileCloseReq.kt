/*
 * Serializable 'z' request; toMsg passes 'z' and replyNum, default 255, to prepareRequest.
 */
package com.fenterio.soxproxy

import kotlinx.serialization.Serializable
import sedona.sox.Msg

@Serializable
@SoxMessage('z')
data class FileCloseReq (val replyNum: Int = 255) : MsgProvider {
    override fun toMsg(): Msg {
        return MsgProvider.prepareRequest('z',replyNum)
    }


}
