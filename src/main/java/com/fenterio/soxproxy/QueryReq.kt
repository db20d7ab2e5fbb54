/*
 * Encodes a 'q' request message: the prepared header, one byte for the query type, then one byte
 * per id.
 */
package com.fenterio.soxproxy

import kotlinx.serialization.Serializable
import sedona.sox.Msg

@Serializable
@SoxMessage('q')
data class QueryReq(
    val replyNum: Int = 0xff,
    val queryType: Char,
    val queryReq: List<Int>
) : MsgProvider {
    override fun toMsg(): Msg =
        MsgProvider.prepareRequest('q', replyNum).apply {
            u1(queryType.toInt())
            // Ids go out in list order; an empty list sends only the type byte.
            queryReq.forEach { compId -> u1(compId) }
        }
}
