/*
 * Converts between JSON text and Sedona SOX messages in both directions. An incoming JSON request
 * is routed by the first character of its msgType field to a request model, decoded, and then
 * turned into a Msg by MsgProvider.toMsg. An outgoing Msg reply is wrapped in a response model
 * chosen by its first byte and then written as JSON. Any code outside the mapped sets throws
 * UnknownError.
 */
package com.fenterio.soxproxy

import kotlinx.serialization.ImplicitReflectionSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.serializer
import org.json.JSONObject
import sedona.sox.Msg

class SoxMessageModel {
    companion object {
        /**
         * Maps a one-character request code to its model's serializer; for example, 'r' gives the
         * ReadPropReq serializer.
         */
        fun getSerializerFor(msgType: Char): KSerializer<*> {
            return when (msgType) {
                's' -> SubscribeReq.serializer()
                'v' -> VersionReq.serializer()
                'y' -> VersionMoreReq.serializer()
                'q' -> QueryReq.serializer()
                'c' -> ReadCompRequest.serializer()
                'r' -> ReadPropReq.serializer()
                'w' -> WriteReq.serializer()
                'i' -> InvokeReq.serializer()
                'n' -> RenameReq.serializer()
                'd' -> DeleteReq.serializer()
                'a' -> AddReq.serializer()
                'o' -> ReorderReq.serializer()
                'l' -> LinkReq.serializer()
                'z' -> FileCloseReq.serializer()
                'b' -> FileRenameReq.serializer()
                'u' -> UnsubscribeReq.serializer()
                else -> throw UnknownError(msgType.toString())
            }
        }

        fun parseRawData(data: String): Msg {
            val json = JSONObject(data)
            // Only the first character counts, so a msgType of "subscribe" selects 's'; a missing
            // field leaves msgType null.
            val msgType = json.opt("msgType")?.toString()?.getOrNull(0)
            msgType?.let {
                val deserializer = getSerializerFor(it)
                val mapper =
                    Json(JsonConfiguration.Stable.copy(strictMode = false))
                // Each model is expected to implement MsgProvider; otherwise this cast throws
                // ClassCastException.
                val msg = mapper.parse(deserializer, data) as MsgProvider
                return msg.toMsg()
            }
            // Reached only when msgType is absent or yields no first character.
            throw RuntimeException("no message type")
        }

        /**
         * Looks up the serializer by reflection from the runtime class of the chosen response
         * model.
         */
        @ImplicitReflectionSerializer
        fun serializeSox(msg: Msg): String {
            val model = createModelMsg(msg)
            val mapper = Json(JsonConfiguration.Stable)
            val serializer = model::class.serializer() as SerializationStrategy<Any>
            return mapper.stringify(serializer, model)

        }
        @ImplicitReflectionSerializer
        fun <T: Any> serializeMsg(msgModel: T): String {
            val mapper = Json(JsonConfiguration.Stable)
            val serializer = msgModel::class.serializer() as SerializationStrategy<Any>
            return mapper.stringify(serializer, msgModel)

        }

        /**
         * Picks the response model from the reply's command byte; the nine codes in the first
         * branch all share the plain MsgResponse.
         */
        fun createModelMsg(msg: Msg): MsgResponse {
            val c = msg.cmd()
            when (c) {
                'B', 'D', 'I', 'L', 'N', 'O', 'U', 'W', 'Z' -> return MsgResponse(msg)
                'A' -> return AddRes(msg)
                'C' -> return ReadCompResponse(msg)
                'e' -> return EventResponse(msg)
                'F' -> return FileOpenRes(msg)
                'Q' -> return QueryRes(msg)
                'R' -> return ReadPropRes(msg)
                'V' -> return VersionRes(msg)
                'S' -> return SubscribeRes(msg)
                '!' -> return ErrorRes(msg)
                else -> throw UnknownError(c.toString())
            }
        }
    }
}

/**
 * Byte 0 holds the command, so a first byte of 0x52 gives 'R'.
 */
fun Msg.cmd(): Char {
    return this.bytes[0].toChar()
}

/**
 * Byte 1 is read as unsigned, so a stored -1 gives reply number 255.
 */
@ExperimentalUnsignedTypes
val Msg.replyNum: Int
    get() = this.bytes[1].toUByte().toInt()
