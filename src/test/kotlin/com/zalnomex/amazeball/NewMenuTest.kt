/*
 * Drives the second menu's text input. GetInputString takes over input and raises the soft
 * keyboard. Enter hands the typed text to the callback and a touch cancels; both give input back
 * and hide the keyboard. Leaving the screen disposes its textures.
 */
package com.zalnomex.amazeball

import android.view.inputmethod.InputMethodManager
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Texture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NewMenuTest {
    /**
     * Whether the shadowed InputMethodManager is showing the soft keyboard.
     */
    private fun Player.keyboardShown() = shadowOf(activity.getSystemService(InputMethodManager::class.java)).isSoftInputVisible

    /** Opens the second menu and taps its menu button. */
    private fun openInput(): Player {
        val player = Player().start()
        player.seconds(1.5f)
        (player.activity.applicationListener as AmazeBallGame).setScreen("newmenu", null)
        assertTrue(player.screen() is NewMenuScreen)
        player.tapButton(60f, 60f)
        assertTrue(Gdx.input.inputProcessor is GetInputString)
        assertTrue(player.keyboardShown())
        return player
    }

    @Test
    fun typedTextEndsWithEnterAndReachesTheCallback() {
        val player = openInput()
        // The NUL character is dropped and the backspace removes x, so the callback receives "Abc"
        // only once Enter arrives.
        player.type("Ab\u0000x\bc")
        assertTrue(Gdx.input.inputProcessor is GetInputString)
        player.type("\n")
        assertEquals("String : Abc", player.logs().last())
        assertNull(Gdx.input.inputProcessor)
        assertFalse(player.keyboardShown())
    }

    @Test
    fun leavingTheScreenDisposesItsTextures() {
        val player = openInput()
        val textures = listOf(player.get<Texture>("imgSky"), player.get<UiButtonSet>("buttons").getTexture())
        (player.activity.applicationListener as AmazeBallGame).setScreen("menu", null)
        // A disposed texture's GL handle reads 0.
        assertEquals(listOf(0, 0), textures.map { it.textureObjectHandle })
    }

    @Test
    fun aTouchCancelsInput() {
        val player = openInput()
        player.type("x")
        player.tap(640f, 360f)
        assertEquals("Get Input canceled", player.logs().last())
        assertNull(Gdx.input.inputProcessor)
        assertFalse(player.keyboardShown())
    }
}
