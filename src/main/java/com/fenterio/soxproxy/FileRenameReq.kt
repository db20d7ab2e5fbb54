/*
 * Builds a rename request by writing the source and target names after the prepared request
 * header.
 */
package com.fenterio.soxproxy

import kotlinx.serialization.Serializable
import sedona.sox.Msg

@Serializable
@SoxMessage(msgType = 'b')
data class FileRenameReq(
    val replyNum : Int = 0xFF,
    val from : String,
    val to : String
) : MsgProvider {

    override fun toMsg(): Msg {
        val m = MsgProvider.prepareRequest('b', replyNum)
        // The source name is written first, then the target name.
        m.str(from)
        m.str(to)
        return m
    }
}
