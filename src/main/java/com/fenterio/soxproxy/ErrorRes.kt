/*
 * Reads the cause string of a Sox error reply, tagged '!', from its message.
 */
package com.fenterio.soxproxy

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import sedona.sox.Msg

@Serializable
@SoxMessage('!')
class ErrorRes(@Transient val m: Msg = Msg()) : MsgResponse(m) {
    var cause = m.str()
}
