/*
 * A base response that reads the command byte and then the reply-number byte from msg when it is
 * constructed.
 */
package com.fenterio.soxproxy

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import sedona.sox.Msg

@Serializable
open class MsgResponse (
    @Transient
    val msg: Msg = Msg()
){
    val msgType = msg.u1().toChar()
    val replyNum = msg.u1()

}
