/*
 * Captures a message's remaining property bytes as one serializable Base64 string; the Msg and
 * component are transient.
 */
package com.fenterio.soxproxy

import java.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import sedona.sox.Msg
import sedona.sox.SoxComponent

@Serializable
class CompPropsResponsePart(@Transient val m: Msg = Msg(), @Transient val comp : SoxComponent? = null) {
    var propValues: String
        private set

    init {
        // When a component is given, nothing is read and propValues stays empty.
        if (comp != null)
            propValues = ""
        else {
            // Remaining message bytes from the current position, Base64-encoded
            val bytes = m.bytes
            val pos = m.pos()
            // When pos equals size, the slice is empty.
            val propBytes = bytes.sliceArray(pos..m.size() - 1)
            propValues = Base64.getEncoder().encodeToString(propBytes)
        }

    }
}
