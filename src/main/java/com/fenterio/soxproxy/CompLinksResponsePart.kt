/*
 * Parses the links section of a SOX message into a serializable list of links, reading records
 * from the Msg in the constructor until the end marker; only the list is serialized.
 */
package com.fenterio.soxproxy

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import sedona.sox.Msg
import sedona.sox.SoxComponent

@Serializable
class CompLinksResponsePart(
    @Transient val m: Msg = Msg(),
    @Transient val comp: SoxComponent? = null
) {
    @Serializable
    data class Link(val fromCompId: Int, val fromSlotId: Int, val toCompId: Int, val toSlotId: Int)

    val links = mutableListOf<Link>()

    init {
        // The link list ends with a from-component id of 0xFFFF
        while (true) {
            val fromCompId = m.u2()
            if (fromCompId == 0xFFFF) break
            // Fields are read in the written argument order (from-component, from-slot,
            // to-component, to-slot), so reordering these arguments changes which bytes land
            // where.
            links.add(
                Link(
                    fromCompId = fromCompId,
                    fromSlotId = m.u1(),
                    toCompId = m.u2(),
                    toSlotId = m.u1()
                )
            )
        }
    }
}
