/*
 * Checks EinfachJson from the outside: strict decoding of JSON text into maps, lists and scalars,
 * the loose best-effort mode used for level headers, path lookups with `at`, the PropertyBag
 * wrapper that converts and writes values by path, and the built-in self test. Expected values are
 * plain Kotlin maps and lists compared with equals, so the exact number types that come back (Int,
 * Long, Double) are part of what each test checks.
 */
package com.zalnomex.amazeball

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class EinfachJsonTest {
    private val json = EinfachJson()

    /**
     * Passes only if decoding throws and the message contains the text. fail() raises an
     * AssertionError, which is not an Exception, so a missing error escapes the catch and fails
     * the test.
     */
    private fun failsWith(text: String, input: String) {
        try {
            json.decode(input)
            fail("no error for $input")
        } catch (e: Exception) {
            assertTrue("${e.message} for $input", e.message!!.contains(text))
        }
    }

    @Test
    fun strictDecodesObjectsArraysNestedValuesAndScalars() {
        // Whole numbers come back as Int unless they leave Int's range, so 12345678901 becomes a
        // Long. Numbers with a point or exponent come back as Double: 1.5e3 is 1500.0, 2E-2 is
        // 0.02 and the bare ".5" is 0.5.
        val out = json.decode("""{"a":"b", "c":{"d":3.14,"e":[1,-2,true,false,{"f":.5}]}, "n":null, "x":[1.5e3,2E-2,12345678901,null]}""") as Map<*, *>
        assertEquals("b", out["a"])
        val c = out["c"] as Map<*, *>
        assertEquals(3.14, c["d"])
        assertEquals(listOf(1, -2, true, false, mapOf("f" to 0.5)), c["e"])
        assertEquals(listOf<Any?>(), json.decode("[]"))
        // A JSON null keeps its key, so the map holds "n" mapped to null rather than lacking the
        // key.
        assertTrue(out.containsKey("n") && out["n"] == null)
        assertEquals(listOf(1500.0, 0.02, 12345678901L, null), out["x"])
    }

    @Test
    fun strictDecodesStringEscapes() {
        val out = json.decode("""{"s":"a\nb\"c\u0041d\u00e9\u20ac\\"}""") as Map<*, *>
        assertEquals("a\nb\"cAdé€\\", out["s"])
    }

    @Test
    fun strictRaisesErrors() {
        failsWith("Invalid token", "x")
        failsWith("No key", "{1}")
        failsWith("Invalid key value", """{"a":1,:2}""")
        failsWith("Extra value", """{"a":1 2}""")
        failsWith("Out of bytes", """{"a":1""")
        failsWith("Out of bytes", """{"a":"b""")
    }

    @Test
    fun bestEffortReadsLooseText() {
        val text = "a = hello world; b: 2 # comment\nc = /* note */ 3 // end\n// d = 4\nd =\ne = \"#ffd700\"\n"
        val out = json.decode(text, mutableMapOf("bestEffort" to true))
        assertEquals(mapOf("a" to "hello world", "b" to 2, "c" to 3, "d" to "", "e" to "#ffd700"), out)
    }

    @Test
    fun bestEffortReadsALevelHeader() {
        val header = "# a level\nsky = 2\ntile = 1\ncamDist = 3.5\ndropDist = -20\nstarColor = \"#ffffff\"\n"
        // Decode returns a PropertyBag whose getters take the separator, the path and a default;
        // the absent maxJump falls back to 45.
        val bag = json.Decode(header, mutableMapOf("bestEffort" to true))
        assertEquals(2, bag.getInt(".", "sky", 1))
        assertEquals(3.5f, bag.getFloat(".", "camDist", 3f))
        assertEquals(-20f, bag.getFloat(".", "dropDist", -100f))
        assertEquals("#ffffff", bag.getString(".", "starColor", ""))
        assertEquals(45f, bag.getFloat(".", "maxJump", 45f))
    }

    @Test
    fun atFollowsPathsThroughMapsAndLists() {
        val data = mapOf("r" to mapOf("list" to listOf(mapOf("name" to "x"), mapOf("name" to "y"))))
        assertEquals("y", json.at(data, ".", "r.list.1.name"))
        // With an empty separator the path "r" is taken as one key.
        assertEquals(data["r"], json.at(data, "", "r"))
        // An index past the end, a negative index, a missing key and a step below a string all
        // yield the given default.
        assertEquals("none", json.at(data, ".", "r.list.2.name", "none"))
        assertEquals("none", json.at(data, ".", "r.list.-1", "none"))
        assertEquals("none", json.at(data, ".", "r.missing", "none"))
        assertEquals("none", json.at(data, ".", "r.list.0.name.more", "none"))
    }

    @Test
    fun propertyBagConvertsReadsAndWrites() {
        // The getters convert: the string "7" reads as 7, the Double 2.9 truncates to 2, and the
        // Int 5 reads as 5f or "5". A map asked for as a string gives the default.
        val bag = EinfachJson.PropertyBag(mutableMapOf<String, Any?>("i" to "7", "d" to 2.9, "n" to 5, "m" to mapOf("k" to 1)))
        assertEquals(7, bag.getInt(".", "i", 0))
        assertEquals(2, bag.getInt(".", "d", 0))
        assertEquals(5f, bag.getFloat(".", "n", 0f))
        assertEquals("5", bag.getString(".", "n", ""))
        assertEquals("def", bag.getString(".", "m", "def"))
        assertEquals(1, bag.getInt(".", "m.k", 0))
        assertTrue(bag.isSet(".", "m.k"))
        assertFalse(bag.isSet(".", "m.x"))
        assertEquals(5, bag["n"])

        // setAt builds the missing maps along the path; writing below the Int at "n", or to index
        // 5 of a one-item list, throws instead.
        bag.setAt(".", "a.b.c", 1)
        bag.set("top", true)
        assertEquals(mapOf("b" to mapOf("c" to 1)), bag["a"])
        assertEquals(true, bag.getAt(".", "top"))
        assertThrows(Exception::class.java) { bag.setAt(".", "n.x", 1) }
        assertThrows(Exception::class.java) { EinfachJson.PropertyBag(json.decode("[1]")).setAt(".", "5", 2) }

        // A bag made without a map still accepts paths.
        val empty = EinfachJson.PropertyBag()
        empty.setAt(".", "a.b", 1)
        assertEquals(1, empty.getAt(".", "a.b"))

        val reply = json.Decode("""{"r":{"list":[{"name":"x"}]}}""")
        assertEquals("x", reply.getAt(".", "r.list.0.name"))
        // A bag over a list answers string indexes, so "0" is the first element.
        assertEquals(mapOf("name" to "x"), EinfachJson.PropertyBag(json.at(reply.map, ".", "r.list"))["0"])
    }

    @Test
    fun selfTestDecodesEverySample() {
        // Test() prints to System.out, so its output is captured, and the stream is restored in
        // finally even if Test throws.
        val printed = ByteArrayOutputStream()
        val out = System.out
        System.setOut(PrintStream(printed, true))
        try { json.Test() } finally { System.setOut(out) }
        val results = printed.toString().lines().filter { it.startsWith("OUT : ") || it.startsWith("EXCEPTION: ") }
        // Each sample prints one result line: two plain OUT lines first, then six alternating
        // EXCEPTION and OUT pairs, fourteen labels in all.
        assertEquals(listOf("OUT", "OUT") + List(6) { listOf("EXCEPTION", "OUT") }.flatten(), results.map { it.substringBefore(":").trim() })
        // No sample may decode to an empty map.
        assertFalse(results.any { it == "OUT : {}" })
    }
}
