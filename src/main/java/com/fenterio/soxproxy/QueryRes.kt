/*
 * Decodes a 'Q' response into the component ids read from its message at construction.
 */
package com.fenterio.soxproxy

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import sedona.sox.Msg

@Serializable
@SoxMessage('Q')
class QueryRes(@Transient val m: Msg = Msg()) : MsgResponse(m) {
    var compIds: List<Int>
        private set

    init {
        // Component ids follow as u2 values, terminated by 0xFFFF
        val res = ArrayList<Int>()
        while (true) {
            val compId = m.u2()
            // The terminator is never stored; if it comes first, compIds is empty.
            if (compId == 0xFFFF) break
            res.add(compId)
        }
        compIds = res.toList()
    }
}
