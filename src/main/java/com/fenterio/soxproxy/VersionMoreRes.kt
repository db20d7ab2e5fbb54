/*
 * Decodes a 'Y' response by reading fields from the message strictly in declaration order.
 */
package com.fenterio.soxproxy

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import sedona.sox.Msg

@Serializable
@SoxMessage('Y')
class VersionMoreRes(@Transient val m: Msg = Msg(), @Transient val kitsCount: Int = 0) :
    MsgResponse(m) {

    val platformId = m.str()
    val scodeFlags = m.u1()
    val kitVersions: List<String>
    val pairs: List<Pair<String, String>>

    init {
        // Runs after the property initializers above; the kit count comes from the caller, not the
        // message.
        kitVersions = (0 until kitsCount).map { m.str() }
        pairs = (0 until m.u1()).map { Pair(m.str(), m.str()) }
    }
}
