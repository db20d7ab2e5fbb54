/*
 * Parses a file-open response from a Msg by reading the file size, the chunk size and then the
 * header pairs, in the order they arrive on the wire.
 */
package com.fenterio.soxproxy

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import sedona.sox.Msg

@Serializable
@SoxMessage(msgType = 'F')
class FileOpenRes(@Transient val m: Msg = Msg()) : MsgResponse(m) {
    /**
     * Property initializers and the init block run top to bottom, so this order must match the
     * wire layout.
     */
    val fileSize = m.i4()
    val actualChunkSize = m.u2()
    var headers: Map<String, String>
        private set

    init {
        // Headers are key/value string pairs terminated by an empty key
        val headersTmp: MutableMap<String, String> = mutableMapOf()
        while (true) {
            val key = m.str()
            if (key == "") break
            val value = m.str()
            // A repeated key keeps its last value.
            headersTmp[key] = value
        }
        headers = headersTmp.toMap()
    }
}
