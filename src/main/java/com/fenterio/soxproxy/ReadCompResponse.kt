package com.fenterio.soxproxy

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import sedona.sox.Msg

@Serializable
@SoxMessage('C')
class ReadCompResponse(@Transient val m: Msg = Msg()) : MsgResponse(m) {
    /**
     * Initializers run top to bottom, so these two reads happen before init parses the rest.
     */
    val compId = m.u2()
    val what = m.u1().toChar()

    var compTree: CompTreeResponsePart? = null
    var compProps: CompPropsResponsePart? = null
    var compLinks: CompLinksResponsePart? = null

    // The rest of the message is parsed by the part that matches the "what" code
    init {
        // Unmatched codes leave all three parts null.
        when (what) {
            'C', 'R', 'c', 'r' -> compProps = CompPropsResponsePart(m)
            'l' -> compLinks = CompLinksResponsePart(m)
            't' -> compTree = CompTreeResponsePart(m)
        }
    }
}
