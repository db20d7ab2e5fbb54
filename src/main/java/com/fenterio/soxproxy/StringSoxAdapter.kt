/*
 * Presents an in-memory string as a SOX file for reading. The text is encoded once into a byte
 * stream, and each read takes the next bytes from that stream in order.
 */
package com.fenterio.soxproxy

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import sedona.Buf
import sedona.sox.SoxFile

class StringSoxAdapter (data: String, charset: String = "UTF-8"): SoxFile() {
    var instream: InputStream
    var size: Int

    init {
        val encoding = Charset.forName(charset)
        val bytes = data.toByteArray(encoding);
        instream = ByteArrayInputStream(bytes)
        // size in bytes, matching what the stream delivers
        this.size = bytes.size
    }
    /**
     * There is nothing to open, because the stream already exists from construction.
     */
    override fun open(mode: String?) {

    }

    override fun size(): Int {
        return this.size
    }

    override fun write(pos: Int, buf: Buf?, n: Int) {
        TODO("not implemented")
    }

    override fun close() {
        instream.close()
    }

    /**
     * The pos argument is ignored, so callers must read sequentially from the start.
     */
    @Throws(IOException::class)
    override fun read(pos: Int, buf: Buf?, n: Int) {
        buf!!.readFrom(instream, n)
    }
}
