/*
 * Wraps an 'A' reply message and reads compId from it with u2 at construction.
 */
package com.fenterio.soxproxy

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

import sedona.sox.Msg

@Serializable
@SoxMessage(msgType = 'A')
class AddRes(@Transient val m: Msg = Msg()) : MsgResponse(m) {
    val compId = msg.u2()
}
