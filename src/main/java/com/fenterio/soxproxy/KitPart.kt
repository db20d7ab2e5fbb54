/*
 * Holds a serializable kit name, checksum and optional version, and converts them to
 * sedona.KitPart, parsing a non-null version into Version and passing null otherwise.
 */
package com.fenterio.soxproxy

import kotlinx.serialization.Serializable

import sedona.util.Version

@Serializable
data class KitPart(val name: String, val checksum: Int, val version: String? = null) {

    fun toSedonaKitPart() = sedona.KitPart(this.name, this.checksum, this.version?.let { Version(it) })
}
