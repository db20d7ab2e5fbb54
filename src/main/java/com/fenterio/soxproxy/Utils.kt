/*
 * Captures an exception's printed stack trace as a String through a StringWriter.
 */
package com.fenterio.soxproxy

import java.io.PrintWriter
import java.io.StringWriter

val Exception.stackTraceString: String
    get() {
        val w = StringWriter()
        printStackTrace(PrintWriter(w))
        return w.toString()
    }
