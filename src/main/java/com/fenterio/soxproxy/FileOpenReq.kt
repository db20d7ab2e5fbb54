/*
 * Holds a file-open request and writes its fields, in a fixed order, into a request message tagged
 * 'f' with the given reply number.
 */
package com.fenterio.soxproxy

import kotlinx.serialization.Serializable
import sedona.sox.Msg

@Serializable
@SoxMessage('f')
data class FileOpenReq(
    val replyNum: Int = 0xff,
    val method: String = "g",
    val uri: String,
    val fileSize: Int = 0,
    val suggestedChunkSize: Int,
    val headers: Map<String,String>? = null
): MsgProvider {
    override fun toMsg(): Msg {
        val msg = MsgProvider.prepareRequest('f', replyNum)
        msg.str(method)
        msg.str(uri)
        msg.i4(fileSize)
        msg.u2(suggestedChunkSize)
        // When headers is null, no pairs are written and only the terminating zero byte follows.
        headers?.forEach{ (key, value) -> msg.str(key); msg.str(value) }
        // a zero byte ends the header list
        msg.u1(0)
        return msg
    }
}
