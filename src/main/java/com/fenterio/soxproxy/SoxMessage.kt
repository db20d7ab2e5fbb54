package com.fenterio.soxproxy

/**
 * Annotation to link a Sox operation (message) to a
 * @Serializable payload data class.
 */
annotation class SoxMessage(
    /**
     * The Sox message type character (opcode).
     */
    val msgType: Char
)
