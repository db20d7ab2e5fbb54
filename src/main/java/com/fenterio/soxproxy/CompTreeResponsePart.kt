package com.fenterio.soxproxy

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import sedona.sox.Msg

@Serializable
class CompTreeResponsePart(@Transient val m: Msg = Msg()){
  /**
   * Declaration order is wire order: each initializer consumes the next field from m.
   */
  val kitId = m.u1()
  val typeId = m.u1()
  val name = m.str()
  val parent = m.u2()
  val permissions = m.u1()
  val numKids = m.u1()
  val kidIds = mutableListOf<Int>()

  // The child component ids follow the header fields in the message
  init {
    for(i in 0 until numKids) {
      kidIds.add(m.u2())
    }
  }
}
