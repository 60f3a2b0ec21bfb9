/*
 * Runs the menu against a MapServer that serves a temporary folder laid out as user/project/level
 * files, so projects, level lists and levels come over the network instead of from the bundled
 * assets. serve() and local() switch C.LOCAL and C.mapServer and must pair up. Both values are
 * global, so a missed restore would leak into the tests that follow.
 */
package com.zalnomex.amazeball

import android.view.KeyEvent
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.TextField
import com.badlogic.gdx.scenes.scene2d.ui.List as UiList
import com.zalnomex.amazeball.host.MapServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapServerTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: MapServer
    /**
     * The configured address, kept so it can be restored after each test.
     */
    private val address = C.mapServer

    @Before
    fun serve() {
        C.global["helpDisplayed"] = true
        // "Empty" is a project without levels. "Alpha" gets copies of the bundled first project's
        // level files, read relative to the working directory.
        File(folder.root, "tester/Empty").mkdirs()
        val project = File(folder.root, "tester/Alpha").apply { mkdirs() }
        File("src/main/assets/levels/n00b Jungle").listFiles()!!.forEach { it.copyTo(File(project, it.name)) }
        server = MapServer(folder.root)
        C.LOCAL = false
        C.mapServer = server.url
    }

    @After
    fun local() {
        C.LOCAL = true
        C.mapServer = address
        server.stop()
    }

    /**
     * Waits for the menu and taps its only text field. It moves to the end and sends one backspace
     * per existing character before the name, so the field ends up holding exactly the name.
     */
    private fun Player.typeUsername(name: String) {
        seconds(1.5f)
        val field = actors<TextField>().single()
        tap(field)
        press(KeyEvent.KEYCODE_MOVE_END)
        type("\b".repeat(field.text.length) + name)
        assertEquals(name, field.text)
    }

    private fun Player.labels() = actors<Label>().map { it.text.toString() }

    @Test
    fun usernameFetchesProjectsThenLevelsAndTheLevelPlays() {
        val player = Player().start()
        player.typeUsername("tester")
        val list = player.actors<UiList<String>>().single()
        // After 1.5 s the fetch has not answered: the list is empty and "Loading..." shows. 0.6 s
        // later the projects arrive, each with a leading space, together with Alpha's three
        // levels.
        player.seconds(1.5f)
        assertEquals(0, list.items.size)
        assertTrue("Loading..." in player.labels())
        player.seconds(0.6f)
        assertEquals(listOf(" Alpha", " Empty"), list.items.toList())
        assertEquals(listOf("1", "2", "3"), player.levelButtons().map { it.text.toString() })
        assertEquals("tester", player.settings.getString("username", ""))
        player.selectProject("Empty")
        assertTrue("No Levels" in player.labels())

        player.openLevel("Alpha", 1)
        assertEquals(listOf(-0.5f, -2.5f), player.position("goalObj").let { listOf(it.x, it.z) })
        player.keyDown(KeyEvent.KEYCODE_DPAD_RIGHT)
        player.until { player.get<Int>("coinScore") == 1 }
    }

    @Test
    fun crlfLevelKeepsItsLayersApart() {
        // A level file with CRLF line ends: a header line, a "#---" line, then two layers divided
        // by a blank line.
        File(folder.root, "tester/Layers").apply { mkdirs() }.resolve("level-01.txt")
            .writeText("sky = 1\r\n#---\r\n1 * 0\r\n1 . 0\r\n\r\n1 @ 0\r\n")
        val player = Player().start()
        player.typeUsername("tester")
        player.openLevel("Layers", 1)
        // where the same text with LF line ends puts them: the ball on the upper layer, the star on the lower one
        assertEquals(2f, player.get<Vector3>("playerStart").y)
        assertEquals(Vector3(-0.5f, 0f, -1f), player.position("goalObj"))
    }

    @Test
    fun unreachableServerListsNoLevelsOrProjects() {
        val player = Player().start()
        player.typeUsername("tester")
        player.seconds(2.1f)
        // A fresh server is started and stopped at once, so its URL points at nothing.
        C.mapServer = MapServer(folder.root).let { val url = it.url; it.stop(); url }
        player.selectProject("Empty")
        assertTrue("No Levels" in player.labels())
        player.typeUsername("other")
        player.seconds(2.1f)
        assertEquals(0, player.actors<UiList<String>>().single().items.size)
        assertTrue("No Levels" in player.labels())
    }

    @Test
    fun unknownUsernameListsNoProjects() {
        val player = Player().start()
        // A user without a folder gets an empty project list.
        player.typeUsername("nobody")
        player.seconds(2.1f)
        assertEquals(0, player.actors<UiList<String>>().single().items.size)
        assertTrue("No Levels" in player.labels())
    }
}
