@file:JvmName("SoxMessageModelKt")

package com.fenterio.soxproxy

import sedona.sox.Msg

/**
 * The command letter is the first byte.
 */
fun Msg.cmd(): Char {
    return this.bytes[0].toChar()
}

/**
 * Read unsigned, so byte 0xFF gives 255 rather than -1.
 */
@ExperimentalUnsignedTypes
val Msg.replyNum: Int
    get() = this.bytes[1].toUByte().toInt()
