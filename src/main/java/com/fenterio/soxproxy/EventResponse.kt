/*
 * Decodes a Sox event reply tagged 'e', whose event kind picks at most one of the three parts to
 * read from the remaining message.
 */
package com.fenterio.soxproxy

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import sedona.sox.Msg

@Serializable
@SoxMessage(msgType = 'e')
class EventResponse(@Transient val m: Msg = Msg()) : MsgResponse(m) {
    val compId = m.u2()
    val what = m.u1().toChar()
    /**
     * At most one part is set per event, and unknown kinds leave all three null.
     */
    var compTree: CompTreeResponsePart? = null
    var compProps: CompPropsResponsePart? = null
    var compLinks: CompLinksResponsePart? = null

    init {
        // The event kind decides which part of the message follows
        when (what) {
            'C', 'R', 'r', 'c' -> compProps = CompPropsResponsePart(m)
            'l' -> compLinks = CompLinksResponsePart(m)
            't' -> compTree = CompTreeResponsePart(m)
            else -> {}
        }
    }
}
