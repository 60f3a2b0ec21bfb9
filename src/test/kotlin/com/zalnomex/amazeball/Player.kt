package com.zalnomex.amazeball

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.android.AndroidGraphics
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.Stage
import java.lang.reflect.Proxy
import javax.microedition.khronos.opengles.GL10
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Starts AndroidLauncher under Robolectric and plays the GLSurfaceView thread's part (surface,
 * frames at 30 per second) and the player's (touches and keys sent to the game's view).
 */
class Player(val width: Int = 1280, val height: Int = 720) {
    lateinit var activity: AndroidLauncher
    val graphics get() = activity.graphics as AndroidGraphics
    private val gl10 = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, m, _ ->
        if (m.name == "glGetString") "OpenGL ES 2.0" else null
    } as GL10

    fun start(): Player {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET")
        activity = Robolectric.buildActivity(AndroidLauncher::class.java).setup().get()
        graphics.onSurfaceCreated(gl10, null)
        graphics.onSurfaceChanged(gl10, width, height)
        return this
    }

    fun frame() {
        val field = AndroidGraphics::class.java.getDeclaredField("lastFrameTime")
        field.isAccessible = true
        field.setLong(graphics, System.nanoTime() - 1_000_000_000L / 30)
        graphics.onDrawFrame(gl10)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun seconds(s: Float) = repeat((s * 30).toInt() + 1) { frame() }

    /** Frames in real time until the condition holds (the game's AssetManager loads on its own thread). */
    fun until(limitSeconds: Float = 20f, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + (limitSeconds * 1000).toLong()
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            frame()
        }
    }

    private fun motion(action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        graphics.view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    fun touchDown(x: Float, y: Float) = motion(MotionEvent.ACTION_DOWN, x, y)
    fun touchUp(x: Float, y: Float) = motion(MotionEvent.ACTION_UP, x, y)

    /** A tap at screen coordinates (y down), held for two frames. */
    fun tap(x: Float, y: Float) {
        touchDown(x, y); frame(); frame()
        touchUp(x, y); frame()
    }

    /** A tap on a scene2d actor, at its centre. */
    fun tap(actor: Actor) {
        val p = actor.localToStageCoordinates(com.badlogic.gdx.math.Vector2(actor.width / 2, actor.height / 2))
        tap(p.x, height - p.y)
    }

    fun keyDown(code: Int) = graphics.view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
    fun keyUp(code: Int) = graphics.view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    fun press(code: Int) { keyDown(code); frame(); keyUp(code); frame() }

    val stage get() = Gdx.input.inputProcessor as Stage

    fun allActors(root: Group = stage.root): List<Actor> =
        root.children.flatMap { listOf(it) + (if (it is Group) allActors(it) else listOf()) }

    inline fun <reified T : Actor> actors(): List<T> = allActors().filterIsInstance<T>()

    fun logs(): List<String> = ShadowLog.getLogsForTag(C.APPNAME).map { it.msg }

    /** A private field of the game's current screen. */
    fun screen(): Any = AmazeBallGame::class.java.getDeclaredField("activeScreen").let {
        it.isAccessible = true
        it.get(activity.applicationListener)!!
    }
}
