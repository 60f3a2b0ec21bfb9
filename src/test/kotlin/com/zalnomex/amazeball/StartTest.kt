/*
 * Drives the Android launcher under Robolectric through start-up. The first test checks the window
 * and storage set-up, then steps time to check the splash and menu phases. The second builds the
 * activity with no permission granted and checks that it asks for internet access instead of
 * starting graphics.
 */
package com.zalnomex.amazeball

import com.badlogic.gdx.scenes.scene2d.ui.List as UiList
import org.junit.Assert.assertEquals
import android.view.WindowManager
import java.io.File
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherShowsSplashThenTheMenuWithTheLocalProjects() {
        val player = Player().start()
        assertTrue(player.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(File(player.activity.getExternalFilesDir(null)!!.path).isDirectory)
        player.seconds(0.8f)
        // At 0.8 s lists may exist, but none has items yet, so the filtered result must be empty.
        assertEquals(listOf<UiList<*>>(), player.actors<UiList<*>>().filter { it.items.size > 0 })
        player.seconds(0.5f)
        // By 1.3 s exactly one list exists, because single() fails on none or several.
        val list = player.actors<UiList<String>>().single()
        assertEquals(listOf(" n00b Jungle", " Puzzle Me This", " Impossible"), list.items.toList())
        assertEquals(" n00b Jungle", list.selected)
    }

    @Test
    fun withoutInternetTheLauncherAsksForItAndStartsNoGame() {
        val activity = Robolectric.buildActivity(AndroidLauncher::class.java).create().get()
        assertNull(activity.graphics)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf("android.permission.INTERNET"), request.requestedPermissions.toList())
        assertEquals(101, request.requestCode)
    }
}
