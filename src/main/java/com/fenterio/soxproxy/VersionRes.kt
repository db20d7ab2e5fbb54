/*
 * Decodes a 'V' response: a one-byte kit count, then for each kit a string name and a four-byte
 * checksum, collected into kits.
 */
package com.fenterio.soxproxy

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import sedona.sox.Msg

@Serializable
@SoxMessage('V')
class VersionRes(@Transient val m: Msg = Msg()) : MsgResponse(m) {
    /**
     * Initialized before the init block runs, so the count is read first.
     */
    val kitCount: Int = m.u1()
    val kits: List<KitPart>

    init {
        assert(msgType == 'V')

        val res = mutableListOf<KitPart>()
        for (i in 0 until kitCount) {
            val name = m.str()
            val checksum = m.i4()
            res.add(KitPart(name, checksum))
        }

        kits = res.toList()
    }
}
