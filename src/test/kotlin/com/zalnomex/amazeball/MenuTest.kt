/*
 * Exercises the menu screen: stored progress choosing each level button's style, a remembered
 * project being selected again, the sound check boxes reaching the game, and the logo's delayed
 * about box. Settings are written through Player.store before start(), so they are in place when
 * the menu is built.
 */
package com.zalnomex.amazeball

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle
import com.badlogic.gdx.scenes.scene2d.ui.List as UiList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    @Before
    fun helpSeen() {
        // Marks help as seen so levels open without the help overlay.
        C.global["helpDisplayed"] = true
    }

    /**
     * Names each level button's style by finding which skin style object it uses, compared by
     * identity; single() fails if a button matches none or several.
     */
    private fun Player.levelStyles(): List<String> {
        val skin = get<Skin>("skin")
        val names = listOf("defeated", "undefeated", "disabled")
        until { levelButtons().isNotEmpty() }
        return levelButtons().map { b -> names.single { skin.get(it, TextButtonStyle::class.java) === b.style } }
    }

    @Test
    fun progressStylesTheLevelButtons() {
        // With only level 2 marked, just that button is "defeated".
        Player.progress("""{"n00b Jungle":{"2":true}}""")
        assertEquals(listOf("undefeated", "defeated", "undefeated"), Player().start().levelStyles())
    }

    @Test
    fun unreadableProgressMeansNoneAndADisabledLevelOpensNothing() {
        // Text that is not JSON counts as no progress, which leaves level 3 disabled; tapping it
        // keeps the menu.
        Player.progress("not json")
        val player = Player().start()
        assertEquals(listOf("undefeated", "undefeated", "disabled"), player.levelStyles())
        player.tap(player.levelButtons().single { it.text.toString() == "3" })
        player.seconds(0.2f)
        assertTrue(player.screen() is MenuScreen)
    }

    @Test
    fun storedProjectIsSelectedAgainAndAChosenOneIsStored() {
        // The stored project is selected at start. List entries carry a leading space, and
        // "Impossible" has one level.
        Player.store("project", "Impossible")
        val player = Player().start()
        player.seconds(1.5f)
        val list = player.actors<UiList<String>>().single()
        assertEquals(" Impossible", list.selected)
        assertEquals(listOf("1"), player.levelButtons().map { it.text.toString() })

        player.selectProject("n00b Jungle")
        assertEquals("n00b Jungle", player.settings.getString("project", ""))
        assertEquals(listOf("1", "2", "3"), player.levelButtons().map { it.text.toString() })
        player.pickLevel("n00b Jungle", 1)
        player.until { player.get<GameObject?>("playerObj") != null }
        // Without a stored username the game uses "player".
        assertEquals(listOf("player", "n00b Jungle", 1),
            listOf(player.get<String>("username"), player.get<String>("project"), player.get<Int>("level")))
    }

    @Test
    fun checkBoxesStoreTheSoundSettingsAndTheGameObeysThem() {
        val player = Player().start()
        player.seconds(1.5f)
        // Tapping each check box once stores false for both music and effects.
        player.actors<CheckBox>().forEach { player.tap(it) }
        assertFalse(player.settings.getBoolean("bkg-music", true))
        assertFalse(player.settings.getBoolean("snd-effects", true))
        player.openLevel("n00b Jungle", 1)
        // No background music object exists, and no SoundPool play happens, not even the load
        // sound.
        assertNull(player.get<Any?>("sndBkg"))
        assertEquals(listOf<Any>(), player.soundPoolPlays())
    }

    @Test
    fun aboutShowsAfterThreeSecondsAndTheNextTouchHidesIt() {
        val player = Player().start()
        // The first logo tap lands about 1.6 s after start and is ignored. After another 1.6 s,
        // past three seconds, the second tap opens the about box, and the input processor is null
        // while it shows.
        player.seconds(1.5f)
        val logo = player.actors<ImageButton>().single()
        player.tap(logo)
        assertFalse(player.get<Boolean>("showAbout"))
        player.seconds(1.6f)
        player.tap(logo)
        assertTrue(player.get<Boolean>("showAbout"))
        assertNull(Gdx.input.inputProcessor)
        // Any touch hides the box and gives input back to the stage.
        player.tap(100f, 100f)
        assertFalse(player.get<Boolean>("showAbout"))
        assertTrue(Gdx.input.inputProcessor === player.get("stage"))
    }
}
