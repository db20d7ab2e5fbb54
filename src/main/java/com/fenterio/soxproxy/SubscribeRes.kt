/*
 * Wraps a subscribe response Msg, reading numSubscribed via u1 after the MsgResponse constructor
 * runs.
 */
package com.fenterio.soxproxy

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import sedona.sox.Msg

@Serializable
@SoxMessage(msgType = 'S')
class SubscribeRes(@Transient val m: Msg = Msg()) : MsgResponse(m) {
    val numSubscribed = m.u1()
}
