/*
 * Entry point sets the Sedona home and the send, receive and message tracing properties, logs a
 * debug line, then starts App. Two top-level maps are shared within the module.
 */
package com.fenterio.soxproxy

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.ImplicitReflectionSerializer

import org.slf4j.LoggerFactory

internal val proxyMap = ConcurrentHashMap<String,SoxProxy>()
/**
 * Each string key maps to a deferred list of KitPart that callers can await.
 */
internal val schemas = hashMapOf<String, CompletableDeferred<List<KitPart>>>()

@ImplicitReflectionSerializer
fun main(args: Array<String>) {
    System.setProperty("sedona.home","/tmp/sedona/")
    System.setProperty("dasp.traceSend","true")
    System.setProperty("dasp.traceReceive","true")
    System.setProperty("sox.traceMsg","true")

    val rootLogger = LoggerFactory.getLogger("ROOT")

    rootLogger.debug("Debug root logger from main")

    App().start()

}
