package com.zalnomex.amazeball

import com.badlogic.gdx.scenes.scene2d.ui.List as UiList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherShowsSplashThenTheMenuWithTheLocalProjects() {
        val player = Player().start()
        assertNotNull(player.activity.getExternalFilesDir(null))
        player.seconds(0.8f)
        assertEquals(listOf<UiList<*>>(), player.actors<UiList<*>>().filter { it.items.size > 0 })
        player.seconds(0.5f)
        val list = player.actors<UiList<String>>().single()
        assertEquals(listOf(" n00b Jungle", " Puzzle Me This", " Impossible"), list.items.toList())
        assertEquals(" n00b Jungle", list.selected)
    }
}
