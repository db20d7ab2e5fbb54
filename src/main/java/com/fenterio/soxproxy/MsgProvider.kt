/*
 * Types turn themselves into Sox messages; prepareRequest writes the shared header of one command
 * byte, then one reply-number byte.
 */
package com.fenterio.soxproxy

import sedona.sox.Msg

interface MsgProvider {
    fun toMsg():Msg

    companion object{
        internal fun prepareRequest(cmd:Char, replyNum:Int = 255):Msg{
            return Msg().also {
                it.u1(cmd.toInt())
                it.u1(replyNum)
            }
        }
    }
}
