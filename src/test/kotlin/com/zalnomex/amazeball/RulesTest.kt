/*
 * Checks the game rules on the bundled levels through the Player harness: coins and the score cap,
 * key doors and rising blocks, dropping tiles, rafts and spinners, falling off, the inspect camera
 * and menu button, and reaching the goal. Movement is driven by holding an arrow key and letting
 * frames run until a game field changes, so each test depends on the layout the level files give.
 * Sounds are wrapped after the level has opened, so the load sound is never among the recorded
 * ones.
 */
package com.zalnomex.amazeball

import android.view.KeyEvent
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.g3d.utils.CameraInputController
import com.badlogic.gdx.math.Quaternion
import com.badlogic.gdx.math.Vector3
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Before
    fun helpSeen() {
        // Marks help as seen, so levels start without the overlay.
        C.global["helpDisplayed"] = true
    }

    /** Rolls right from the start onto the coin beside it. */
    private fun collectCoin(player: Player): GameObject {
        val coin = player.get<List<GameObject>>("coins")[0]
        player.keyDown(KeyEvent.KEYCODE_DPAD_RIGHT)
        player.until { !coin.active }
        player.keyUp(KeyEvent.KEYCODE_DPAD_RIGHT)
        return coin
    }

    @Test
    fun coinVanishesAddsOneToTheScoreUpTo99AndPlaysItsSound() {
        val player = Player().start().openLevel("n00b Jungle", 1)
        val sounds = player.recordSounds()
        val coin = collectCoin(player)
        assertEquals(1, player.get<Int>("coinScore"))
        assertFalse(coin in player.get<List<GameObject>>("instances"))
        assertEquals(listOf("coin"), sounds)

        // refresh reloads the level with its coin and score 0
        player.tapButton(1120f, 60f)
        assertEquals(0, player.get<Int>("coinScore"))
        assertEquals(-0.5f, player.ball().x, 0.01f)
        // At 99, a further coin leaves the score at 99.
        player.set("coinScore", 99)
        collectCoin(player)
        assertEquals(99, player.get<Int>("coinScore"))
    }

    @Test
    fun keyRemovesItsKeysAndDoorsAndRaisesItsBlocks() {
        val player = Player().start().openLevel("n00b Jungle", 2)
        val sounds = player.recordSounds()
        val keyDoor = player.get<Map<Int, KeyDoor>>("keydoors")[0]!!
        // Key door 0 has one block, waiting at y -10 outside the drawn instances until its key is
        // taken.
        val block = keyDoor.blocks.single()
        assertEquals(-10f, block.at().y, 0.01f)
        assertFalse(block in player.get<List<GameObject>>("instances"))
        player.keyDown(KeyEvent.KEYCODE_DPAD_RIGHT)
        player.until { !keyDoor.active }
        player.keyUp(KeyEvent.KEYCODE_DPAD_RIGHT)
        val instances = player.get<List<GameObject>>("instances")
        assertTrue((keyDoor.keys + keyDoor.doors).none { it in instances })
        assertTrue(block in instances)
        // The raised block moves until its move flag clears, and it ends exactly at moveTo.
        player.until { !block.move }
        assertEquals(block.moveTo, block.at())
        assertEquals(listOf("key"), sounds)
    }

    @Test
    fun dropTileSinksAfterItsDelay() {
        // Level 1 is stored as defeated before start, so level 3's button can be used.
        Player.progress("""{"n00b Jungle":{"1":true}}""")
        val player = Player().start().openLevel("n00b Jungle", 3)
        val tile = player.get<List<GameObject>>("droppers").single()
        val start = tile.at().y
        // After 0.7 s the drop has started but the tile is still within 0.1 of its height. A
        // second later it is more than one unit lower.
        player.seconds(0.7f)
        assertTrue(tile.dropStart)
        assertEquals(start, tile.at().y, 0.1f)
        player.seconds(1f)
        assertTrue(tile.at().y < start - 1f)
    }

    @Test
    fun raftsMoveBackAndForthAndSpinnersTurn() {
        val player = Player().start().openLevel("Puzzle Me This", 1)
        val raft = player.get<Map<String, Raft>>("rafts")["B"]!!
        val xs = mutableListOf<Float>()
        // 90 frames are three seconds of game time.
        repeat(90) { player.frame(); xs += raft.go.at().x }
        // The raft's two points give its x range. It must reach the far end, come back to the near
        // end afterwards, and never go past the near end.
        val (from, to) = raft.pts.map { it.x }
        assertEquals(to, xs.max(), 0.05f)
        assertEquals(from, xs.drop(xs.indexOf(xs.max())).min(), 0.05f)
        assertTrue(xs.min() >= from - 0.01f)

        // Raft A must move toward positive x within half a second.
        val ground = player.get<Map<String, Raft>>("rafts")["A"]!!
        val x = ground.go.at().x
        player.seconds(0.5f)
        assertTrue(ground.go.at().x > x)

        player.tapButton(50f, 50f)   // menu
        player.openLevel("Impossible", 1)
        val spinner = player.get<List<GameObject>>("spinners")[0]
        // A spinner's angle about X changes within one frame.
        val turn = spinner.transform.getRotation(Quaternion()).getAngleAround(Vector3.X)
        player.frame()
        assertTrue(turn != spinner.transform.getRotation(Quaternion()).getAngleAround(Vector3.X))
    }

    @Test
    fun fallingStopsTheMusicWithTheGameOverSoundThenReloads() {
        val player = Player().start().openLevel("n00b Jungle", 1)
        // Opening the level plays one SoundPool sound, the load sound, before the sounds are
        // wrapped.
        assertEquals(1, player.soundPoolPlays().size)   // the load sound
        val sounds = player.recordSounds()
        assertTrue(player.music().isPlaying && player.music().isLooping)
        player.keyDown(KeyEvent.KEYCODE_DPAD_LEFT)
        // Rolls left off the ground until the ball is below -2, then runs one frame for the
        // game-over handling.
        player.until { player.ball().y < -2f }
        player.keyUp(KeyEvent.KEYCODE_DPAD_LEFT)
        player.frame()
        assertFalse(player.music().isPlaying)
        assertEquals(listOf("over"), sounds)
        // The reload puts the ball back at the start x and restarts the music.
        player.until { player.ball().y > -1f }
        assertEquals(-0.5f, player.ball().x, 0.01f)
        assertTrue(player.music().isPlaying)
    }

    @Test
    fun menuButtonReturnsToTheMenuAndKeyITogglesTheInspectCamera() {
        val player = Player().start().openLevel("n00b Jungle", 1)
        player.press(KeyEvent.KEYCODE_I)
        assertTrue(player.get<Boolean>("inspectMode"))
        assertTrue(Gdx.input.inputProcessor is CameraInputController)
        player.press(KeyEvent.KEYCODE_I)
        assertFalse(player.get<Boolean>("inspectMode"))
        assertTrue(Gdx.input.inputProcessor is GameScreen.MyInputProcessor)

        player.tapButton(50f, 50f)
        assertTrue(player.screen() is MenuScreen)
    }

    @Test
    fun goalFliesOffStoresTheLevelAsDefeatedAndLoadsTheNext() {
        val player = Player().start().openLevel("n00b Jungle", 1)
        val sounds = player.recordSounds()
        // Rolling up reaches the goal and starts the end sequence with the goal sound. Level 2
        // follows within 30 s, with level 1 stored as defeated and level 2's single key door
        // loaded.
        player.keyDown(KeyEvent.KEYCODE_DPAD_UP)
        player.until { player.get<Boolean>("endSequence") }
        player.keyUp(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(listOf("goal"), sounds)
        player.until(30f) { player.get<Int>("level") == 2 }
        assertEquals("""{"n00b Jungle":{"1":true}}""", player.settings.getString("progress", ""))
        assertFalse(player.get<Boolean>("endSequence"))
        assertEquals(1, player.get<Map<Int, KeyDoor>>("keydoors").size)

        // after a project's last level the menu comes back
        player.tapButton(50f, 50f)
        player.openLevel("Impossible", 1)
        // Impossible's only level is won by rolling down, which returns to the menu and adds that
        // project to the stored progress.
        player.keyDown(KeyEvent.KEYCODE_DPAD_DOWN)
        player.until(30f) { player.screen() is MenuScreen }
        assertEquals("""{"n00b Jungle":{"1":true},"Impossible":{"1":true}}""", player.settings.getString("progress", ""))
    }
}
