/*
 * Serializes these fields into an 'a' message, appending them in fixed order and widths.
 */
package com.fenterio.soxproxy

import java.util.Base64

import kotlinx.serialization.Serializable

import sedona.sox.Msg

@Serializable
@SoxMessage(msgType = 'a')
data class AddReq(
    val replyNum: Int = 255,
    val parentId: Int,
    val kitId: Int,
    val typeId: Int,
    val name: String,
    val configProps: String
) : MsgProvider {
    override fun toMsg(): Msg = MsgProvider.prepareRequest('a', replyNum).apply {
        u2(parentId)
        u1(kitId)
        u1(typeId)
        str(name)
        // configProps must be Base64; invalid text makes decode throw, otherwise its bytes follow
        // name unchanged.
        write(Base64.getDecoder().decode(configProps))
    }

}
