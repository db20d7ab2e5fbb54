/*
 * Runs the component commands end to end. Each test sends JSON over the proxy's /live WebSocket
 * and reads the JSON it answers, while the proxy talks Sox to a SoxDevice that Rig starts for that
 * test alone, so edits in one test never show in another. Reads check the device's starting app,
 * and each change is followed by a read that proves the device kept it. Binary values cross as
 * Base64 of big-endian bytes: float builds them and the tests take them apart with ByteBuffer.
 */
package com.fenterio.soxproxy

import kotlinx.serialization.ImplicitReflectionSerializer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.nio.ByteBuffer
import java.util.Base64
import java.util.concurrent.TimeUnit

/** The device stand-in's app: 0 app { 1 consts { 3 setpoint, 4 enable }, 2 vars }, link 3.out -> 2.b. */
@ImplicitReflectionSerializer
class ComponentTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh device and connection,
     * which close shuts after it.
     */
    private val live = Rig.live()

    @After
    fun close() = live.close()

    private fun tree(compId: Int) = live.ask("""{"msgType":"c","compId":$compId,"what":"t"}""").getJSONObject("compTree")

    /**
     * JSONArray.toList gives the ids as Integers, so they compare equal to a listOf Ints.
     */
    private fun kids(compId: Int) = tree(compId).getJSONArray("kidIds").toList()

    private fun links(compId: Int) =
        live.ask("""{"msgType":"c","compId":$compId,"what":"l"}""").getJSONObject("compLinks").getJSONArray("links")

    private fun readValue(compId: Int, propId: Int) =
        live.ask("""{"msgType":"r","compId":$compId,"propId":$propId}""").getString("value")

    /**
     * Four big-endian IEEE bytes in Base64: 1.5f gives 3F C0 00 00, which encodes to P8AAAA==.
     */
    private fun float(f: Float) = Base64.getEncoder().encodeToString(ByteBuffer.allocate(4).putFloat(f).array())

    @Test
    fun queryByType() {
        val q = live.ask("""{"msgType":"q","queryType":"t","queryReq":[1,0]}""")
        // Kit 1, type 0 is ConstFloat in the device's SCHEMA, and only setpoint (3) has that type.
        assertEquals(listOf(3), q.getJSONArray("compIds").toList())
    }

    @Test
    fun readTreeConfigAndLinks() {
        assertEquals("app", tree(0).getString("name"))
        assertEquals(listOf(1, 2), kids(0))
        val config = live.ask("""{"msgType":"c","compId":3,"what":"c"}""").getJSONObject("compProps")
        val bytes = ByteBuffer.wrap(Base64.getDecoder().decode(config.getString("propValues")))
        // ConstFloat's config slots are meta:int then out:float, so propValues holds meta 0 and
        // then out 72.5.
        assertEquals(listOf(0, 72.5f), listOf(bytes.int, bytes.float))
        val link = links(2).getJSONObject(0)
        // Links are listed for both of their ends, so vars (2) sees the starting link from
        // setpoint's out (3.1) to its b (2.2).
        assertEquals(listOf(3, 1, 2, 2), listOf("fromCompId", "fromSlotId", "toCompId", "toSlotId").map { link.getInt(it) })
    }

    @Test
    fun readProp() {
        val r = live.ask("""{"msgType":"r","compId":3,"propId":1}""")
        // Type id 6 is the index of float in the device's VALUE_TYPES, and float is the type of
        // ConstFloat's slot 1, out.
        assertEquals(listOf(3, 1, 6, "72.5"), listOf(r["resCompId"], r["resPropId"], r["resTypeId"], r["value"]))
    }

    @Test
    fun writeThenReadBack() {
        val w = live.ask("""{"msgType":"w","compId":3,"slotId":1,"value":"${float(1.5f)}"}""")
        assertEquals("W", w.getString("msgType"))
        assertEquals("1.5", readValue(3, 1))
    }

    @Test
    fun invokeThenReadBack() {
        // Slot 2 of enable (4) is the set action, whose argument goes into its target out (slot
        // 1); enable starts true, so reading false shows the action ran.
        assertEquals("I", live.ask("""{"msgType":"i","compId":4,"slotId":2,"argument":"AA=="}""").getString("msgType"))
        assertEquals("false", readValue(4, 1))
    }

    @Test
    fun addRenameReorderDeleteSeenInTree() {
        // Config values in slot order for a ConstFloat: meta 1, then out 9.0, which the read below
        // finds in slot 1.
        val config = Base64.getEncoder().encodeToString(ByteBuffer.allocate(8).putInt(1).putFloat(9f).array())
        val added = live.ask("""{"msgType":"a","parentId":1,"kitId":1,"typeId":0,"name":"sp2","configProps":"$config"}""")
        val id = added.getInt("compId")
        // The device gives a new component the lowest free id, 5 here because 0 to 4 are taken,
        // and appends it to the kids of consts.
        assertEquals(listOf(3, 4, id), kids(1))
        assertEquals("9.0", readValue(id, 1))
        live.ask("""{"msgType":"n","compId":$id,"newName":"renamed"}""")
        assertEquals("renamed", tree(id).getString("name"))
        // The new order must name exactly the current kids, or the device answers '!' and the kids
        // stay as they were.
        live.ask("""{"msgType":"o","compId":1,"childrenIds":[$id,4,3]}""")
        assertEquals(listOf(id, 4, 3), kids(1))
        live.ask("""{"msgType":"d","compId":$id}""")
        // Deleting removes the id from its parent's kids, leaving the reordered 4, 3.
        assertEquals(listOf(4, 3), kids(1))
    }

    @Test
    fun linkAddedAndRemoved() {
        val link = """"fromCompId":4,"fromSlotId":1,"toCompId":2,"toSlotId":3"""
        assertEquals("L", live.ask("""{"msgType":"l","op":"a",$link}""").getString("msgType"))
        // vars now has the starting link plus one from enable's out (4.1) to its c (2.3).
        assertEquals(2, links(2).length())
        live.ask("""{"msgType":"l","op":"d",$link}""")
        // Delete matches all four ids exactly, so only the added link goes.
        assertEquals(1, links(2).length())
    }

    @Test
    fun missingComponentAnswersError() {
        val e: JSONObject = live.ask("""{"msgType":"c","compId":99,"what":"t"}""")
        // The device's error text reaches the browser as cause in a '!' message.
        assertEquals(listOf("!", "no component 99"), listOf(e["msgType"], e["cause"]))
    }

    @Test
    fun subscribedChangeIsPushedUntilUnsubscribed() {
        // Mask 15 sets all four what bits; 99 doesn't exist, so only 3 is counted.
        assertEquals(1, live.ask("""{"msgType":"s","whatMask":15,"compIds":[3,99]}""").getInt("numSubscribed"))
        // This uses send, not ask, because the rename brings both the 'N' reply and an 'e' tree
        // event; their order isn't relied on, so both are taken and keyed by msgType.
        live.send("""{"msgType":"n","compId":3,"newName":"sp"}""")
        val got = listOf(live.next(), live.next()).associateBy { it.getString("msgType") }
        assertEquals(setOf("N", "e"), got.keys)
        assertEquals("sp", got.getValue("e").getJSONObject("compTree").getString("name"))
        live.ask("""{"msgType":"u","whatMask":15,"compIds":[3]}""")
        // After unsubscribing, the rename is still answered, but no event follows within a second.
        assertEquals("N", live.ask("""{"msgType":"n","compId":3,"newName":"sp2"}""").getString("msgType"))
        assertNull(live.messages.poll(1, TimeUnit.SECONDS))
    }
}
