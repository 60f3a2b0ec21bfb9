/*
 * Plays the bundled levels through the Player harness. It covers loading behind the help screen
 * and where objects land, the three ways of rolling the ball, the three ways of jumping, and
 * header values reaching the level. Positions, colours and counts are read from the GameScreen's
 * private fields by name, so renaming those fields breaks these tests.
 */
package com.zalnomex.amazeball

import android.view.KeyEvent
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LevelTest {
    /**
     * The diffuse colour of an object's first material, used to check the colours the level file
     * assigns.
     */
    private fun diffuse(go: GameObject) = (go.materials.first().get(ColorAttribute.Diffuse) as ColorAttribute).color

    @Test
    fun levelLoadsBehindHelpWithItsObjectsWhereTheFilePutsThem() {
        // Emptying the global state brings the help overlay back, which the other test classes
        // switch off.
        C.global.clear()
        val player = Player().start()
        player.pickLevel("n00b Jungle", 1)
        val game = player.screen() as GameScreen
        // Right after the level button is tapped, the screen reports loading and the asset manager
        // has not finished, so the player object only appears after real-time frames.
        assertTrue(player.get<Boolean>("loading"))
        assertTrue(player.get<GameAssets>("gameAssets").progress < 1f)
        player.until { player.get<GameObject?>("playerObj") != null }
        assertTrue(player.get<Boolean>("showHelp"))
        // A tap near the top centre dismisses the help.
        player.tap(640f, 100f)
        assertFalse(player.get<Boolean>("showHelp"))

        assertEquals(listOf("n00b Jungle", 1), listOf(player.get<String>("project"), player.get<Int>("level")))
        player.seconds(0.5f)
        val ball = player.ball()
        // Half a second after help closes, the ball sits at its start cell, half a unit off on x
        // and z, resting at y -0.25.
        assertEquals(-0.5f, ball.x, 0.01f); assertEquals(-0.5f, ball.z, 0.01f); assertEquals(-0.25f, ball.y, 0.01f)
        val star = player.position("goalObj")
        assertEquals(listOf(-0.5f, 0f, -2.5f), listOf(star.x, star.y, star.z))
        val coins = player.get<List<GameObject>>("coins")
        assertEquals(1, coins.size)
        assertEquals(0.5f, coins[0].at().x, 0.01f)
        assertEquals(Color.valueOf("ffd700"), diffuse(coins[0]))
        assertEquals(Color.WHITE, diffuse(player.get("goalObj")))
        // The first level's ground appears as 35 instances of the node "ground1".
        assertEquals(35, player.get<List<GameObject>>("instances").count { it.nodes.first().id == "ground1" })

        // theme files become asset keys: tile-1-64.png is tile1 (64 px cells), sky-1.png is sky1
        val assets = player.get<GameAssets>("gameAssets")
        assertEquals(64, assets.getProp("tile1", "textureWidth"))
        assertEquals("themes/sky-1.png", assets.getProp("sky1", "path"))
        assertNull(assets.get("tile2"))
        assertTrue(game === player.screen())
    }

    @Test
    fun ballRollsUnderTiltArrowKeysAndTheJoystick() {
        val player = Player().start().openLevel("n00b Jungle", 1)
        player.tap(640f, 100f)
        player.seconds(0.5f)
        fun speed() = Vector3(player.get<GameObject>("playerObj").body.linearVelocity)
        var before = speed()
        // A tilt on the sensor's y axis speeds the ball along world x. The tilt is cleared
        // afterwards, so the key check starts from a level device.
        player.tilt(0f, 3f)
        player.seconds(0.5f)
        player.tilt(0f, 0f)
        assertTrue(speed().x > before.x + 0.2f)

        before = speed()
        player.keyDown(KeyEvent.KEYCODE_DPAD_DOWN)
        player.seconds(0.5f)
        player.keyUp(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(speed().z > before.z + 0.2f)

        // the level button (top right) turns tilt off; the first touch, long ago, armed the buttons
        player.tap(1220f, 60f)
        assertFalse(player.settings.getBoolean("enableAccel", true))
        before = speed()
        // A touch held at the lower left drives the joystick to -100 on x, rolling the ball toward
        // negative x.
        player.touchDown(100f, 520f)
        player.seconds(0.5f)
        assertEquals(-100f, player.get<Float>("joyPosX"))
        player.touchUp(100f, 520f)
        assertTrue(speed().x < before.x - 0.2f)
    }

    @Test
    fun ballJumpsByButtonLowerRightTouchAndSpace() {
        val player = Player().start().openLevel("n00b Jungle", 1)
        player.tap(640f, 100f)
        // The three jump inputs: the on-screen button, a touch in the lower right, and the space
        // key.
        val jumps = listOf<() -> Unit>(
            { player.tap(1080f, 520f) },
            { player.tap(900f, 700f) },
            { player.press(KeyEvent.KEYCODE_SPACE) })
        for (jump in jumps) {
            // Each jump starts after a second at rest, and its height is the highest y seen within
            // the next ten frames.
            player.seconds(1f)
            val rest = player.ball().y
            jump()
            var top = rest
            repeat(10) { player.frame(); top = maxOf(top, player.ball().y) }
            assertTrue("jump from $rest reached $top", top > rest + 0.05f)
        }
    }

    @Test
    fun headerValuesReachTheLevel() {
        // Level 2's header sets maxJump, jumpDecay and camDist, and gives the first key of key
        // door 0 its colour.
        val player = Player().start().openLevel("n00b Jungle", 2)
        assertEquals(30f, player.get<Float>("maxJump"))
        assertEquals(1.5f, player.get<Float>("jumpDecay"))
        assertEquals(3f, player.get<Float>("camDist"))
        val keys = player.get<Map<Int, KeyDoor>>("keydoors")[0]!!
        assertEquals(Color.valueOf("ff4081"), diffuse(keys.keys[0]))
    }
}
