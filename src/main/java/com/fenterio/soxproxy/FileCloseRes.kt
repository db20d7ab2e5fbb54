/*
 * Wraps a 'Z' Msg as a MsgResponse; the Msg is excluded from serialization.
 */
package com.fenterio.soxproxy

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import sedona.sox.Msg

@Serializable
@SoxMessage('Z')
class FileCloseRes(@Transient val m :Msg = Msg()) : MsgResponse(m) {


}
