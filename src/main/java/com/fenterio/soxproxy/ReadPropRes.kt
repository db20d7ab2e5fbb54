package com.fenterio.soxproxy

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import sedona.Value
import sedona.sox.Msg

@Serializable
@SoxMessage('R')
class ReadPropRes(@Transient val m: Msg = Msg()): MsgResponse(m) {
    /**
     * These reads consume the message in declaration order, so reordering them corrupts every
     * later field and the value.
     */
    val resCompId: Int = m.u2()
    val resPropId: Int = m.u1()
    val resTypeId: Int = m.u1()
    val value : String

    init {
        // Decode the property value according to its type id and keep its string form
        val v = Value.defaultForType(resTypeId)
        v.decodeBinary(m)
        value = v.encodeString()
    }

}
